package com.elmeza.antivirus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
