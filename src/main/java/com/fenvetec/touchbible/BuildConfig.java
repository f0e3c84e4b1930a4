package com.fenvetec.touchbible;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.touchbiblekjvonly";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kjv";
  public static final int VERSION_CODE = 245;
  public static final String VERSION_NAME = "2.3.9";
}
