/*
 * Holds one permission name as a string constant.
 */
package com.lantera.apneatrainer;

public final class Manifest {
    public static final class permission {

        public static final String C2D_MESSAGE = "com.lantera.apneaCoachLite.permission.C2D_MESSAGE";
    }
}
