package com.zalmevan.trapsngemstones;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
