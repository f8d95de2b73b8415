/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant inside a nested permission
 * class.
 */
package com.brisato.capsyapici2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brisato.capsyapici2.permission.C2D_MESSAGE";
    }
}
