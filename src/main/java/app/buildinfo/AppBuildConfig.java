/*
 * Compile-time constants describing this build: a release, non-debug production flavor with
 * caching and logging on and tracing off. As static final primitives and strings, they are inlined
 * wherever read.
 */
package app.buildinfo;

public final class AppBuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.sunsurveyorlite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 59;
  public static final String VERSION_NAME = "@string/version_name";
  public static final boolean ENABLE_CACHE = true;
  public static final boolean ENABLE_LOGGING = true;
  public static final boolean ENABLE_TRACING = false;
  public static final long BUILD_TIME = 1761440972688L;
}
