package com.brisato.visionsimulator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brisato.visionsimulator";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final String FLAVOR = "international";
  public static final int VERSION_CODE = 101;
  public static final String VERSION_NAME = "1.6.0";
}
