package com.zendador.usbipdcpp;

public final class BuildConfig {
  // 基础构建信息
  public static final String APPLICATION_ID = "app.welrarix.tester";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "site";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.3.24";
  public static final int VERSION_CODE = 3024;
  public static final String STORE = "site";

  public static final boolean BID_ENABLED = true;

  public static final String APP_HOST = "bidding-host.example";

  // WelraRix 服务地址
  public static final String START_URL = "https://bidding-host.example/home";
}
