/*
 * What an app hears from the push part: its token (once), a failure to get one, the data of each
 * received message and each opened notification with the tapped button (null for the body).
 */
package com.eltenix.push;

import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import java.util.Map;

public interface PushListener {
    void onRegisteredForPushNotifications(String token);

    void onFailedToRegisteredForPushNotifications(String error);

    void onPushNotificationsReceived(Map<String, String> data);

    void onPushNotificationOpened(PushMessage message, ActionButton button);
}
