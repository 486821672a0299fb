package com.sylatro.craft;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sylatro.craft";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 504000;
  public static final String VERSION_NAME = "5.4.0";
  public static final boolean IS_GOOGLE_PLAY = false;
  public static final String VIEW_VERSION = "3.10.0";
}
