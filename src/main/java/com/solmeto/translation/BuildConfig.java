package com.solmeto.translation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solmeto.translation";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "csxatranslationAbi64";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "1.0.3";
  public static final String FLAVOR_abi = "abi64";
  public static final String FLAVOR_app = "csxatranslation";
}
