/*
 * Checks for, and requests, the all-files storage access that is granted through system settings.
 */
package com.ralvinix.qekoanki.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

public class StoragePermission {

    public static boolean has(Context context) {
        return Environment.isExternalStorageManager();
    }

    public static void request(Activity activity) {

        Intent intent =
                new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" +
                                activity.getPackageName())
                );

        // Only opens the settings screen for this package, and the grant happens there, so callers
        // must call has() again afterwards.
        activity.startActivity(intent);
    }
}
