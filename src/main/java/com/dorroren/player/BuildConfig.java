package com.dorroren.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorroren.player";
  public static final String BUILD_TYPE = "release";
  public static final String VARIANT = "mobile-new";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 2;
  public static final boolean IS_TV = false;
  public static final String UPDATE_URL = "https://app.media-updates.example/version.json";
}
