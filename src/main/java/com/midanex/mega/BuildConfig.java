package com.midanex.mega;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
