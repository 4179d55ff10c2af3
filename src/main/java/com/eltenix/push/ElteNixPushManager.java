/*
 * Static entry points for push notifications that forward to the PushHandler singleton. The first
 * call creates that singleton, which starts token registration when an SDK context exists. init
 * and setIntent make the same call, handing an opened-notification intent to handleIntent.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.utils.PushTokenStorage;
import com.google.firebase.messaging.RemoteMessage;

public final class ElteNixPushManager {
    public static void init(Intent intent) {
        PushHandler.getInstance().handleIntent(intent);
    }

    public static void displayPushNotification(Context context, RemoteMessage message) {
        PushHandler.getInstance().onRemoteMessage(context, message);
    }

    public static void setPushListener(PushListener listener) {
        PushHandler.getInstance().setListener(listener);
    }

    public static void setIntent(Intent intent) {
        PushHandler.getInstance().handleIntent(intent);
    }

    public static void setCustomSmallIcon(int smallIcon) {
        PushHandler.getInstance().setSmallIcon(smallIcon);
    }

    public static void setCustomLargeIcon(int largeIcon) {
        PushHandler.getInstance().setLargeIcon(largeIcon);
    }

    /**
     * Returns the stored push token.
     */
    public static String getDeviceId() {
        return PushTokenStorage.loadToken(SDKClient.getInstance().getContext());
    }
}
