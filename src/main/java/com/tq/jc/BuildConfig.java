package com.tq.jc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
