package com.talbevex.airlink;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
