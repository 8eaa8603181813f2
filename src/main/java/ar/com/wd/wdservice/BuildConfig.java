package ar.com.wd.wdservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ar.com.wd.wdservice";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.23.95";
    public static final int VERSION_CODE = 95;
}
