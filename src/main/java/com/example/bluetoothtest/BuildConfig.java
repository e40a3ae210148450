package com.example.bluetoothtest;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.salvechat.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "0.6.0-beta";

    public static final String DISTRIBUTION = "fdroid";
    public static final String NATIVE_ABIS = "arm64-v8a";
    public static final String ONLINE_BASE_URL = "https://chat.example";
    public static final boolean APP_SHARE_AVAILABLE = false;
    public static final boolean UPDATER_AVAILABLE = false;
    public static final boolean LOCATION_FGS_AVAILABLE = true;

    public static final String FLAVOR = "fdroid";
}
