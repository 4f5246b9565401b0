package com.brarilin.www.mdmagent;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
