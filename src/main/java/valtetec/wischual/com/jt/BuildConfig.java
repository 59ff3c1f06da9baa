package valtetec.wischual.com.jt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "buildconstruct.wischual.com.jt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "build_construct";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "2.0";
  public static final String IOS_APP_ID = "IOS_APP_ID_PLACEHOLDER";
  public static final String API_URL = "http://www.service-host.example/api/";
  public static final boolean ALLOWS_SHOPPING = false;
}
