/*
 * Declares the app's cloud-to-device messaging permission name as a constant.
 */
package com.ralnomex.talk24;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnomex.talk24.permission.C2D_MESSAGE";
    }
}
