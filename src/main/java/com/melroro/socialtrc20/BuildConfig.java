package com.melroro.socialtrc20;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.melroro.socialtrc20";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String API_BASE_URL = "https://api.backend.example";
    public static final boolean API_CONFIGURED = true;
}
