package com.allania.calendar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
