package com.beltetix.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beltetix.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bdp";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "5.0.2";
}
