package com.syririx.qmdxy.android.qihoo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
