package dk.oblarel.venue;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.oblarel.venue.fsv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "venuefsvProd";
  public static final int VERSION_CODE = 3627;
  public static final String VERSION_NAME = "1.7.20";
  // Field from product flavor: venuefsv
  public static final String FLAVOR_customer = "venuefsv";
  // Field from product flavor: prod
  public static final String FLAVOR_releasetype = "prod";
}
