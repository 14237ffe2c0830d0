package com.zalvidor.shentu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvidor.shentu.stdlq";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 77;
  public static final String VERSION_NAME = "125.77.20260407";
  public static final String BYTEDANCE_PARAMS = "";
  public static final String UC_PARAMS = "";
  public static final String BAIDU_PARAMS = "";
  public static final String KUAISHOU_PARAMS = "";
  public static final String DMP_PARAMS = "";
  public static final String GAME_INFO_ID = "13";
  public static final String OPEN_INSTALL_KEY = "";
  public static final String HIDDEN_SPLASH_SCREEN = "1";
  public static final String UMEMG_KEY = "";
  public static final String UMEMG_CHANNEL = "";
}
