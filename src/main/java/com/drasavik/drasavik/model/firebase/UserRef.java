/*
 * Holds the first and last name read from the user's data node. Firebase maps them through the
 * public getters and setters and the implicit no-argument constructor.
 */
package com.drasavik.drasavik.model.firebase;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Maps the user's "data" node. Stored keys without a field here are ignored.
 */
@IgnoreExtraProperties
public class UserRef implements Serializable {

    private String firstname;
    private String lastname;

    /**
     * Fixed by hand, so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = -3327420938713265981L;


    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

}
