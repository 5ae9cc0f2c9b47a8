package com.valtano.packages;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
