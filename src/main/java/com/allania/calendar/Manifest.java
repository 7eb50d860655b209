/*
 * Holds the app's custom permission name for cloud-to-device messages as a string constant.
 */
package com.allania.calendar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.allania.calendar.permission.C2D_MESSAGE";
    }
}
