package com.lorrozo.app;

/**
 * BuildConfig. DO NOT EDIT.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "sa.wajhat.meeqat.tablet";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.0";
  public static final int VERSION_CODE = 9;
}
