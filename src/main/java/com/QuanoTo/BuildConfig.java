package com.QuanoTo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixravan.mobalytics";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobalytics";
  public static final int VERSION_CODE = 50706;
  public static final String VERSION_NAME = "5.7.6";
}
