package com.bririmex.tunnel;

/**
 * Generated class. Do not edit it.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bririmex.tunnel";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "android";
    public static final int VERSION_CODE = 172;
    public static final String VERSION_NAME = "1.7.2";
    public static final boolean IS_PRO = false;
}
