package com.maven.mavenflip;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.nautica";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nautica";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "25";
  public static final Date buildTime = new Date(1736776308862L);
}
