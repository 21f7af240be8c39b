package de.garbenor.farmpilot.fieldmap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public final static java.lang.String FARMPILOT_PACKAGE = "de.garbenor.farmpilot.app";
  public final static java.lang.String LIBRARY_PACKAGE_NAME = "de.garbenor.farmpilot.fieldmap";
}
