/*
 * Reads and writes string values in the app's default SharedPreferences, under fixed keys for the
 * device token, account ID and selected theme, or under a key the caller passes. Each save uses
 * commit, which writes synchronously; its success result is ignored. Defaults differ by getter: a
 * fixed literal for the token, null for account ID and theme, and an empty string for generic
 * keys.
 */
package com.welbelia.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {


  /*----- Device Token Preferences Setting Section -----*/
  /**
   * Returns device token.
   */
  public static String getDeviceToken(Context ctx) {
    // While the key is absent this returns the fixed literal rather than null, so a null check
    // cannot tell a saved token from the default.
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString("deviceToken", "a1b2c3d4e5f6g7");
  }

  /**
   * Save the device token.
   */
  public static void saveDeviceToken(Context ctx, String token) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString("deviceToken", token);
    editor.commit();
  }

  public static String getAccountId(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString("KAccountID", null);
  }

  public static void saveAccountId(Context ctx, String token) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString("KAccountID", token);
    editor.commit();
  }

  public static String getSelectedTheme(Context ctx) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString("SelectedTheme", null);
  }

  public static void saveSelectedTheme(Context ctx, String token) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString("SelectedTheme", token);
    editor.commit();
  }

  public static String getPreference(Context ctx, String key) {
    return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
  }

  public static void savePreference(Context ctx, String key, String value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
    editor.putString(key, value);
    editor.commit();
  }
}
