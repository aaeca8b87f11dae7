package com.bravefen.o2vcat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bravefen.o2vcat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1148;
  public static final String VERSION_NAME = "1.1.4.8";
  // TMS 프로그램 설정
  public static final String TMS_PRODUCT_CODE = "1VA"; // TMS 연계용 상품구분값
  public static final String TMS_PROGRAM_TYPE = "VA"; // 프로그램 구분값
}
