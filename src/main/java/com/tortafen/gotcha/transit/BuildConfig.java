package com.tortafen.gotcha.transit;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
