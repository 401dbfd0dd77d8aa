package com.elravo.gplay.island2;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.elravo.gplay.island2";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 635;
    public static final String VERSION_NAME = "12.380.0";
}
