package org.quarorex.proviewer.s;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "org.quarorex.proviewer.s";
    public static final String BUILD_TYPE = "releasesigned";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 2760;
    public static final String VERSION_NAME = "2.7.6.0";
}
