/*
 * Static helpers that read the system's ANDROID_ID and the installed versionName, and broadcast a
 * launcher badge count that names MainActivity as the badged component.
 */
package com.teldanix.tipcom.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.teldanix.tipcom.MainActivity;

public class DeviceInfo {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details. On a failed lookup callers get an empty
            // string instead of an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Sends the launcher badge broadcast that launchers supporting badges listen for.
     */
    public static void setBadgeCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Package and class together tell the launcher which icon carries the badge;
        // NotificationsTest checks all three extras.
        intent.putExtra("badge_count_class_name", MainActivity.class.getName());
        context.sendBroadcast(intent);
    }
}
