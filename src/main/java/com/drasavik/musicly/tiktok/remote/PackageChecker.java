/*
 * Reports whether an app with the given package name is installed by asking PackageManager for its
 * info. A NameNotFoundException means the app is absent, so the method returns false.
 */
package com.drasavik.musicly.tiktok.remote;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

        public static boolean isPackageInstalled(String packagename, Context context) {
            try {
                context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
}
