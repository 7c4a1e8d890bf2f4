/*
 * Holds process-wide static settings; TivicloudController reads the two service flags to decide
 * whether initialize starts TivicloudService and binds StatService, and whether release unbinds
 * it.
 */
package app;

import android.Manifest;

public abstract class GlobalConfig {

  public static String baseUrl;
  public static String cdnUrl;
  public static boolean startServiceEnabled = true;
  public static boolean statServiceEnabled = false;
  public static boolean loggingEnabled = true;

  public static String versionName;

  public static String[] requiredPermissions = new String[] {
      Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.READ_MEDIA_IMAGES,
  };
}
