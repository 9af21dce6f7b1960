package com.welratro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.example.shopapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gcStable";
  public static final int VERSION_CODE = 2602261;
  public static final String VERSION_NAME = "1.0.1";
  public static final String H5 = "https://cdn.shop.example/h5/release/";
  public static final String INTENT_HOST = "app.shop.example";
  public static final String INTENT_SCHEME = "shopapp";
  public static final String MINI_APP_ID = "YOUR_MINI_APP_ID";
  public static final String MSG_RECEIVER = "com.example.shopapp.msgreceiver";
  public static final String STORAGE_DIR = "/com.example.shopapp/";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String TARGET = "gc";
  public static final String MINI_ORG_ID = "YOUR_MINI_ORG_ID";
  public static final String IM_KEY = "";
  public static final String INNER_VER = "3.2.0";
  public static final String BASE_URL = "https://mapi.shop.example";
  public static final String FLAVOR_app = "gc";
  public static final String FLAVOR_env = "stable";
}
