package com.syrivo.document.scanner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrivo.document.scanner";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.1";
  public static final int VERSION_CODE = 32;
}
