package com.velmeren;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velmeren.beta";
  public static final String BUILD_TYPE = "beta";
  public static final String FLAVOR = "register7";
  public static final int VERSION_CODE = 60800003;
  public static final String VERSION_NAME = "6.8-beta3-BETA";
  public static final String ADYEN_API_KEY = "YOUR_ADYEN_API_KEY";
  public static final String ADYEN_MERCHANT_ACCOUNT = "YOUR_ADYEN_MERCHANT_ACCOUNT";
  public static final String SQUARE_CLIENT_ID = "YOUR_SQUARE_CLIENT_ID";
  public static final String SUMUP_BASE_URL_DEV = "https://edge.nerfstars.com/terminal-api/v1/terminals";
  public static final String SUMUP_BASE_URL_LIVE = "https://edge.fivestars.com/terminal-api/v1/terminals";
  public static final String SUMUP_SECRET_KEY_DEV = "YOUR_SUMUP_SECRET_KEY_DEV";
  public static final String SUMUP_SECRET_KEY_LIVE = "YOUR_SUMUP_SECRET_KEY_LIVE";
}
