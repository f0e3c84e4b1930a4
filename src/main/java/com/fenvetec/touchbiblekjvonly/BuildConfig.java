package com.fenvetec.touchbiblekjvonly;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
