/*
 * Holds custom permission name strings as constants in the nested permission class.
 */
package com.veldanor;

/** Automatically generated file.  DO NOT MODIFY */
public final class Manifest {
    /**
     * Three constants, each named after the last segment of its value.
     */
    public static final class permission {
        public static final java.lang.String ACCESS_DOWNLOAD_MANAGER = "com.jallemex.permission.ACCESS_DOWNLOAD_MANAGER";
        public static final java.lang.String ACCESS_DOWNLOAD_MANAGER_ADVANCED = "com.jallemex.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";
        public static final java.lang.String SEND_DOWNLOAD_COMPLETED_INTENTS = "com.jallemex.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";
    }
}
