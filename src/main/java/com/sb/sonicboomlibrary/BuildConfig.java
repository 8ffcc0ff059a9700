package com.sb.sonicboomlibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sb.sonicboomlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21462;
  public static final String VERSION_NAME = "2.1.46.2-core";
}
