/*
 * Facts about the host app.
 */
package com.eltenix.core.utils;

import android.content.Context;

public class AppInfo {

    /**
     * The app's versionName, or an empty string when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
