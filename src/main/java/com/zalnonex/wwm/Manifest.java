/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.zalnonex.wwm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zalnonex.wwm.permission.C2D_MESSAGE";
    }
}
