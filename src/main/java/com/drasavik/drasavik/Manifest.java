/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.drasavik.drasavik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.drasavik.drasavik.permission.C2D_MESSAGE";
    }
}
