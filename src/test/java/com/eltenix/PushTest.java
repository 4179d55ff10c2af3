/*
 * These Robolectric tests drive the push facade the way an app does: set a listener, hand it a
 * RemoteMessage, replay the saved notification intents, and check what the server received. Each
 * test starts the SDK through the base class's init and registers a listener whose callbacks
 * append one line each to heard. The tests then assert on that log, on notifications posted to the
 * shadowed NotificationManager, on activities the app started, and on events the server got,
 * grouped by code. Receipts, opens and uploads arrive asynchronously, so checks wait through
 * waitUntil and drain. RulesTest reuses message to build its push.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushHandler;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The push facade as an app calls it. */
public class PushTest extends SdkTestBase {
    /**
     * Callback log in arrival order. JUnit builds a new test instance per test method, so each
     * test starts with an empty log.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Each callback writes one short string, so a test can compare the whole log at once. For
     * example, one token "abc" gives "[token abc]".
     */
    private final PushListener listener = new PushListener() {
        @Override
        public void onRegisteredForPushNotifications(String token) {
            heard.add("token " + token);
        }

        @Override
        public void onFailedToRegisteredForPushNotifications(String error) {
            heard.add("failed " + error);
        }

        @Override
        public void onPushNotificationsReceived(Map<String, String> data) {
            heard.add("received " + data.get("_id"));
        }

        @Override
        public void onPushNotificationOpened(PushMessage message, ActionButton button) {
            // A null button is logged as "body". The content intent of a notification yields
            // "body", and the action button's intent yields its id, such as "share".
            heard.add("opened " + message.getSystemId() + " " + (button == null ? "body" : button.getId()));
        }
    };

    /**
     * Builds a data-only push whose _id is the given id, with one "share" button whose SHARE
     * action carries "Look". The id also ends actionParam, so each push opens its own URL. The
     * tests expect the notification number and the pushId to equal this id, so they pass only
     * numeric strings such as "7".
     */
    static RemoteMessage message(String id) {
        return new RemoteMessage.Builder("app").addData("_k", "3").addData("_id", id)
                .addData("title", "Sale").addData("text", "Half price today")
                .addData("action", "URL").addData("actionParam", "example.com/sale/" + id)
                .addData("buttons", "[{\"id\":\"share\",\"text\":\"Share\",\"action\":\"SHARE\",\"param\":\"Look\"}]")
                .build();
    }

    @Test
    public void tokenIsStoredSentAndHandedToTheListenerOnce() throws Exception {
        init();
        ElteNixPushManager.setPushListener(listener);
        // Waits for exactly one pt event. Its token field must match getDeviceId.
        waitUntil(() -> sent("pt").size() == 1);
        String token = ElteNixPushManager.getDeviceId();
        assertTrue(token.length() > 0);
        assertEquals(token, sent("pt").get(0).getString("token"));
        // Setting the same listener again must not replay the token, so the log still holds one
        // entry.
        ElteNixPushManager.setPushListener(listener);
        assertEquals("[token " + token + "]", heard.toString());
    }

    @Test
    public void receivedPushShowsItsNotification() throws Exception {
        init();
        ElteNixPushManager.setPushListener(listener);
        ElteNixPushManager.setCustomSmallIcon(android.R.drawable.star_on);
        ElteNixPushManager.displayPushNotification(app, message("7"));
        waitUntil(() -> heard.contains("received 7"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the number taken from _id, which is 7 here.
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals("Share", notification.actions[0].title);
        // The tap intent carries the whole PushMessage as a serializable extra under
        // MESSAGE_BUNDLE. The button's intent carries only the button id under BUTTON_ID.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("7", ((PushMessage) tap.getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE")).getData().get("_id"));
        assertEquals("share", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("com.eltenix.android.BUTTON_ID"));

        // A push marked hidden still reaches the listener, but nothing is posted under number 8.
        ElteNixPushManager.displayPushNotification(app, new RemoteMessage.Builder("app")
                .addData("_k", "4").addData("_id", "8").addData("hidden", "true").build());
        waitUntil(() -> heard.contains("received 8"));
        assertNull(shadowOf(manager).getNotification(8));
        drain();
        send();
        // One pk event arrives for each received push, hidden or not, giving 2.
        assertEquals(2, sent("pk").size());
    }

    @Test
    public void openedPushRunsItsActionAndIsCountedOnce() throws Exception {
        init();
        ElteNixPushManager.setPushListener(listener);
        ElteNixPushManager.displayPushNotification(app, message("9"));
        waitUntil(() -> heard.contains("received 9"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(9);
        drain();
        send();

        ElteNixPushManager.init(shadowOf(notification.contentIntent).getSavedIntent());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/sale/9", browser.getDataString());
        assertTrue(heard.contains("opened 9 body"));
        waitUntil(() -> sent("pc").size() == 1);
        assertEquals(9, sent("pc").get(0).getInt("pushId"));

        // Handing the same intent over again through setIntent starts nothing and logs no second
        // open, so an open is handled once.
        ElteNixPushManager.setIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, heard.stream().filter(h -> h.startsWith("opened")).count());

        ElteNixPushManager.displayPushNotification(app, message("10"));
        waitUntil(() -> shadowOf(manager).getNotification(10) != null);
        // Opening through push 10's action button starts ACTION_SEND with the button's param as
        // EXTRA_TEXT. The listener gets the button id instead of "body".
        ElteNixPushManager.init(shadowOf(shadowOf(manager).getNotification(10).actions[0].actionIntent).getSavedIntent());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(heard.contains("opened 10 share"));
    }

    @Test
    public void listenerSetBeforeInitHearsTheTokenOnceWhenPushServicesStart() throws Exception {
        ElteNixPushManager.setPushListener(listener);
        init();
        // Here the token arrives once an activity has started and stopped, because the listener
        // was set before init.
        Robolectric.buildActivity(Activity.class).setup().stop();
        waitUntil(() -> sent("pt").size() == 1 && !heard.isEmpty());
        assertEquals("[token " + ElteNixPushManager.getDeviceId() + "]", heard.toString());
        // A second activity lifecycle, followed by drain so its queued work has run, must add no
        // second token callback.
        Robolectric.buildActivity(Activity.class).setup().stop();
        drain();
        assertEquals(1, heard.size());
    }

    @Test
    public void iconsSetBeforeInitShowOnTheNotification() throws Exception {
        ElteNixPushManager.setCustomSmallIcon(android.R.drawable.ic_menu_directions);
        ElteNixPushManager.setCustomLargeIcon(android.R.drawable.star_big_on);
        init();
        ElteNixPushManager.setPushListener(listener);
        ElteNixPushManager.displayPushNotification(app, message("11"));
        waitUntil(() -> heard.contains("received 11"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(11);
        assertEquals(android.R.drawable.ic_menu_directions, notification.getSmallIcon().getResId());
        // The large icon is checked only for presence, while the small icon is compared by
        // resource id.
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void handleClickProcessesTheClickItWasGivenAndLeavesEarlierOnesQueued() throws Exception {
        // This click comes before init. It must stay queued and start nothing yet.
        PushHandler.getInstance().handleClick(app, new PushMessage(message("5511").getData()), null);
        init();
        PushHandler.getInstance().handleClick(app, new PushMessage(message("5512").getData()), null);
        // After init, handleClick runs the click it is given at once. Push 5512's URL opens, and
        // its pc is the only one sent so far.
        assertEquals("http://example.com/sale/5512", shadowOf(app).getNextStartedActivity().getDataString());
        waitUntil(() -> sent("pc").size() == 1);
        assertEquals(5512, sent("pc").get(0).getInt("pushId"));

        // The click queued before init is processed only when init is called with an intent, and
        // then push 5511's URL opens.
        ElteNixPushManager.init(new Intent());
        assertEquals("http://example.com/sale/5511", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
