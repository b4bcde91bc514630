package com.tutk.abocom.trendnet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
