/*
 * Tests connectivity through the system ConnectivityManager and, when offline, shows a retry
 * dialog whose button repeats the test, so the dialog keeps coming back until a network is
 * available.
 */
package com.welbelia.mobile.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import com.welbelia.mobile.R;

public class NetworkUtils {

  /**
   * Checks whether a network is available.
   *
   * @return NetworkAvailable bool
   */
  public static boolean isNetworkAvailable(Context context) {
    boolean isAvailable = false;
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().
      getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      // No active network, or one that reports unavailable, yields false; a missing
      // ConnectivityManager also leaves false.
      isAvailable = activeNetwork != null && activeNetwork.isAvailable();
    }
    return isAvailable;
  }

  public static void checkConnection(final Context  context) {
    if (!isNetworkAvailable(context)) {
      new AlertDialog.Builder(context)
              .setTitle(context.getResources().getString(R.string.text_no_connection))
              .setMessage(context.getResources().getString(R.string.text_no_connection_tip))
              .setPositiveButton(context.getResources().getString(R.string.text_retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                  // Pressing retry closes this dialog and runs the check again, which builds a new
                  // dialog if still offline.
                  checkConnection(context);
                }
              }).create().show();
    }
  }
}
