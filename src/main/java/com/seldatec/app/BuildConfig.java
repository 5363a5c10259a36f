package com.seldatec.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldatec.app";
  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "modern";
  public static final int VERSION_CODE = 20101;
  public static final String VERSION_NAME = "2.1.1";

  public static final String PLATFORM_URL = "https://platform.example";

  public static final boolean LEGACY = false;
}
