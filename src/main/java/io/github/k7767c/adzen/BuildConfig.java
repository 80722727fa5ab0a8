package io.github.k7767c.adzen;

public final class BuildConfig {
    public static final String APPLICATION_ID = "io.github.example.adzen";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "0.2.24";
}
