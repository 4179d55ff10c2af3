/*
 * Runs the analytics and push flow end to end under Robolectric with the library pointed at a
 * local AnalyticsServer. It initializes the library, waits until the client reports it is
 * initialized, and records one metric of each of several kinds. It then posts a push notification
 * and replays its tap, flushes the buffered events and waits for the server's batches. Every wait
 * is built on idle. Idle drains the main looper and then sleeps briefly, so work on background
 * threads gets time to post its results back.
 */
package com.eltenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stub.AnalyticsServer;

/**
 * The host app's part for analytics and push: starts the library against the stand-in
 * server, records a few events, sends them, hands a push message in and opens it, and prints what
 * the listener heard and the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsExample {

    @Test
    public void recordSendAndPush() throws Exception {
        AnalyticsServer server = new AnalyticsServer("my-secret");
        server.start();
        // Must come before init, because ConfigLoader reads this property when it builds the
        // balancer request; without it the requests go to NetworkConsts.MAIN_SERVER.
        System.setProperty("eltenix.server", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // as Android does at install

        ElteNix.init(app, "my-app", "my-secret");
        while (!SDKClient.getInstance().isInitialized()) idle();
        System.out.println("initialized, sdk " + ElteNix.getSdkVersion() + ", user " + ElteNix.getUserId());
        Robolectric.buildActivity(Activity.class).setup(); // the app's screen starts a session

        // Set before the push below is displayed and opened, so the listener is already in place
        // when those calls run.
        ElteNixPushManager.setPushListener(new PushListener() {
            public void onRegisteredForPushNotifications(String token) {
                System.out.println("listener: token " + token);
            }
            public void onFailedToRegisteredForPushNotifications(String error) {
                System.out.println("listener: no token, " + error);
            }
            public void onPushNotificationsReceived(Map<String, String> data) {
                System.out.println("listener: received " + data);
            }
            public void onPushNotificationOpened(PushMessage message, ActionButton button) {
                System.out.println("listener: opened push " + message.getSystemId());
            }
        });

        ElteNix.customEvent("opened_shop");
        ElteNix.tutorialCompleted(1);
        ElteNix.currencyAccrual("gold", 100, AccrualType.Earned);
        ElteNix.inAppPurchase("sword", "weapon", 40, 1, "gold");
        ElteNix.levelUp(2);
        ElteNix.getActivePlayer().setName("Ann");
        ElteNix.realPayment("order-1", 4.99f, "USD", "starter pack");

        // The wait below polls for notification id 42, the same value given here as "_id".
        ElteNixPushManager.displayPushNotification(app, new RemoteMessage.Builder("my-app")
                .addData("_k", "1").addData("_id", "42").addData("title", "Sale")
                .addData("text", "Half price today").addData("action", "URL").addData("actionParam", "example.com")
                .build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (shadowOf(manager).getNotification(42) == null) idle();
        Notification notification = shadowOf(manager).getNotification(42);
        System.out.println("notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE));
        // Handing the notification's saved content intent to init plays the user's tap; the
        // activity that the push action starts is read back on the next line.
        ElteNixPushManager.init(shadowOf(notification.contentIntent).getSavedIntent()); // the user taps it
        System.out.println("push action opened " + shadowOf(app).getNextStartedActivity().getDataString());

        // The runnable is queued after the recording calls above, so once the latch reaches zero
        // the queue has reached it before anything is sent.
        CountDownLatch recorded = new CountDownLatch(1);
        SDKClient.getInstance().addToEventQueue(recorded::countDown);
        while (recorded.getCount() > 0) idle();
        ElteNix.sendBufferedEvents();
        // Bounded wait of at most 200 idle rounds for three batches; if fewer arrive, the count is
        // still printed and the test goes on.
        for (int i = 0; i < 200 && server.getBatches().size() < 3; i++) idle();
        System.out.println("the server received " + server.getBatches().size() + " batches (printed above)");
        server.stop();
    }

    /**
     * One wait step: run what is queued on the main looper, then give background threads 10 ms.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
