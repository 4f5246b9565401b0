/*
 * Declares the app's C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.brarilin.www.mdmagent;

/** Inner class that defines constants for permission assignment
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.brarilin.www.mdmagent.permission.C2D_MESSAGE";
    }

}
