/*
 * Stores, removes and reads string values in one private SharedPreferences file named GA_ACCOUNT,
 * so all three methods share the same key space.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrefsUtil {
  public static void putString(Context context, String key, String value) {
    SharedPreferences prefs = context.getSharedPreferences("GA_ACCOUNT", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(key, value);
    editor.apply();
  }

  public static void removeString(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences("GA_ACCOUNT", Context.MODE_PRIVATE);
    prefs.edit().remove(key).apply();
  }

  public static String getString(Context context, String key) {
    SharedPreferences prefs = context.getSharedPreferences("GA_ACCOUNT", Context.MODE_PRIVATE);
    // A missing key reads back as an empty string rather than null.
    return prefs.getString(key, "");
  }
}
