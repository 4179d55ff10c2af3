/*
 * Tells whether the push service's library is in the app. When it is missing the listener, if
 * any, hears why push is off.
 */
package com.eltenix.push.utils;

import android.content.Context;

import com.eltenix.push.PushListener;

public class PlayServicesChecker {

    public static boolean checkPlayServices(Context context, PushListener listener) {
        try {
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            return true;
        } catch (ClassNotFoundException e) {
            if (listener != null)
                listener.onFailedToRegisteredForPushNotifications("Firebase is not connected to the app");
            return false;
        }
    }
}
