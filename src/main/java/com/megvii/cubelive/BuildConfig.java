package com.megvii.cubelive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.megvii.cubelive";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "_pro";
  public static final int VERSION_CODE = 20210112;
  public static final String VERSION_NAME = "2.0.2";
}
