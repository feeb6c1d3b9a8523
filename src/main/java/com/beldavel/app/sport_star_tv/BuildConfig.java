package com.beldavel.app.sport_star_tv;

/**
 * 自动生成的类
 */
public final class BuildConfig {
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.0.1";
  public static final String APPLICATION_ID = "com.beldavel.app.sport_star_tv";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String URL_UPGRADE = "https://assets.example/live/apk/SportStarTv/upgrade.json";
}
