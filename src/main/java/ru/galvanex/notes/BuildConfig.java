package ru.galvanex.notes;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.galvanex.notes";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "0.1.3";
    public static final String SITE_ORIGIN = "https://notes.sample-notes.example";
    public static final String AUTH_ORIGIN = "https://auth.sample-notes.example";
}
