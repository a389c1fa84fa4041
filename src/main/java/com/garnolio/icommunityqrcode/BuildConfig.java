package com.garnolio.icommunityqrcode;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garnolio.icommunityqrcode";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gate";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "2.6";
  public static final String SERVER_URL = "https://api.backend.example/v1/";
  public static final String SERVER_URL_AUTH = "https://api.backend.example";
}
