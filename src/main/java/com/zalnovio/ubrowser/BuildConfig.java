package com.zalnovio.ubrowser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalnovio.ubrowser";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.0.4";
    @Deprecated
    public static final String PACKAGE_NAME = "com.zalnovio.ubrowser";
}
