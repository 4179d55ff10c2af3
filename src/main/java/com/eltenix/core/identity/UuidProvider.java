/*
 * Produces an identifier that stays the same across runs. It is read from a private file, or else
 * copied from the same file path inside another installed app's data directory, or else generated
 * fresh as a random UUID. Whatever was found or created is written back to this app's own file, so
 * later calls take the first branch.
 */
package com.eltenix.core.identity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.eltenix.core.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class UuidProvider {
    public static final String TAG = "a";

    public static String getUdid(Context context) {
        String udid;

        // A null context gives null instead of an identifier, and nothing is stored.
        if (context == null)
            return null;

        udid = loadFromFile(context, "store_for_udid");
        if (udid == null) {
            udid = loadFromSiblingApp(context, "store_for_udid");
            if (udid == null) {
                udid = UUID.randomUUID().toString();
            }
            // Saves only when the local file had nothing, so an identifier loaded from that file
            // is never rewritten.
            IOUtils.saveString(context, "store_for_udid", udid);
        }

        return udid;
    }

    private static String loadFromFile(Context context, String fileName) {
        File file;

        String udid = null;

        file = context.getFileStreamPath(fileName);
        // A missing file leaves udid null, which sends getUdid on to the sibling search.
        if (file.exists()) {
            udid = IOUtils.loadString(file);
        }

        return udid;
    }

    private static String loadFromSiblingApp(Context context, String fileName) {
        File file;

        file = context.getFileStreamPath(fileName);
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String canonicalPath = file.getCanonicalPath();
            // The search runs only when the file sits under this app's dataDir. The part after
            // dataDir, for example /files/store_for_udid, is then tried under every installed
            // app's dataDir.
            if (info != null && canonicalPath.startsWith(info.dataDir)) {
                String relativePath = canonicalPath.substring(info.dataDir.length());
                List<ApplicationInfo> installedApplications = pm.getInstalledApplications(0);
                if (installedApplications != null) {
                    for (ApplicationInfo installedApplication : installedApplications) {
                        File testTarget = new File(installedApplication.dataDir, relativePath);
                        // The first existing match wins, in the order the package manager lists
                        // the apps.
                        if (testTarget.exists()) {
                            file = testTarget;
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Returning here also replaces any exception thrown above
            if (file.exists()) {
                // If no match was found, file still points at this app's own path, which is
                // checked again here.
                return IOUtils.loadString(file);
            }
        }

        return null;
    }
}
