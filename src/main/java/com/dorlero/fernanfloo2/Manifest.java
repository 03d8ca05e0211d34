/*
 * Holds the package's C2D_MESSAGE permission name as a string constant for code use.
 */
package com.dorlero.fernanfloo2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorlero.fernanfloo2.permission.C2D_MESSAGE";
    }
}
