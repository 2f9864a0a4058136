package com.tortaria.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortaria.game.han";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cnHan";
  public static final String FLAVOR_platform = "cn";
  public static final String FLAVOR_language = "han";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.6.4";
}
