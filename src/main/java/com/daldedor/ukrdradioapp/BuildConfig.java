package com.daldedor.ukrdradioapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldedor.twobr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TwoBR";
  public static final int VERSION_CODE = 335;
  public static final String VERSION_NAME = "1.14.9";
}
