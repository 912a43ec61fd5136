package com.velrevio.field.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.velrevio.field.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    public static final String API_BASE_URL = "https://api.fieldservice.example/api/";
    public static final String APP_ENV_LABEL = "生产";
}
