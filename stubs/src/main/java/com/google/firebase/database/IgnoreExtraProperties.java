/*
 * Stand-in for com.google.firebase.database.IgnoreExtraProperties (com.google.firebase:firebase-database,
 * which no registry here serves): DataSnapshot.getValue(Class) skips stored keys the class has no
 * property for, without the warning it logs otherwise.
 */
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
