/*
 * Release, non-debug build constants for this transport package, giving its application id and
 * version name string.
 */
package app.datatransport.config;

public final class TransportBuildConfig {
  public static final String APPLICATION_ID = "com.google.android.datatransport.backend.cct";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "3.2.0";
}
