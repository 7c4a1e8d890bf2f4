/*
 * Persists whether the privacy agreement was accepted, as one boolean in a private
 * SharedPreferences file; it reads as false until setPrivacyAgreed stores a value.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PrivacyPrefs {
  public static boolean isPrivacyAgreed(Context context) {
    SharedPreferences sp = context.getSharedPreferences("privacy_agreement", Context.MODE_PRIVATE);
    return sp.getBoolean("privacy_agreed", false);
  }

  public static void setPrivacyAgreed(Context context, boolean agreed) {
    context.getSharedPreferences("privacy_agreement", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("privacy_agreed", agreed)
        .apply();
  }
}
