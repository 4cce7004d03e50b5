/*
 * Holds permission name strings as constants: one under this package's own namespace, one Android
 * system permission.
 */
package com.elnovia.icsp;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.elnovia.icsp.permission.JPUSH_MESSAGE";
        public static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";
    }
}
