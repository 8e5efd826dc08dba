package ooo.integrity;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ooo.integrity";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10105;
  public static final String VERSION_NAME = "1.1.5";
}
