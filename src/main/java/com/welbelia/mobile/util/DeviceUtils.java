/*
 * Returns the platform's ANDROID_ID secure setting, read through the given context's content
 * resolver.
 */
package com.welbelia.mobile.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    public static final String getDeviceId(Context mContext) {
        String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }
}
