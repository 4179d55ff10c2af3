/*
 * Keeps the device's push token in the app's private files. loadToken gives an empty string while
 * no token is stored.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.core.utils.IOUtils;

public class PushTokenStorage {
    private static final String NAME = "PushToken";

    public static String loadToken(Context context) {
        if (context == null || !context.getFileStreamPath(NAME).exists()) return "";
        String token = IOUtils.loadString(context, NAME);
        return token == null ? "" : token;
    }

    public static void saveToken(Context context, String token) {
        IOUtils.saveString(context, NAME, token);
    }
}
