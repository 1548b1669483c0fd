package com.zallavio.wordsinapic.sweden;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
