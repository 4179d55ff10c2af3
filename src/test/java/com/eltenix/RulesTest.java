/*
 * Robolectric tests of the rules under the SDK's public calls. They cover when a batch is
 * uploaded, which events and init attempts are refused, what persists across a simulated restart,
 * how batches are split per user, and how push opens wait for init or a listener. They also cover
 * how the low-level request task treats signing and redirects, and how init copes with odd files
 * on disk. Each test sets up server config or files, calls the static API, syncs with the event
 * queue through the base class's drain, send and waitUntil, and then reads the server's batches or
 * SDKClient's storage.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.push.ElteNixPushManager;
import com.eltenix.push.PushListener;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.logic.notification.ActionButton;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules that the analytics and push calls rest on: when a batch goes, what is refused, and what survives. */
public class RulesTest extends SdkTestBase {

    @Test
    public void batchGoesWhenTheBufferReachesTheLimitOrTheFlushTimerFires() throws Exception {
        // With an event limit of 3, the third event uploads a batch of all three. The fourth event
        // goes only when the 30-second flush timer fires.
        server.setConfig("{\"flushInterval\":30,\"eventsLimit\":3}");
        init();
        ElteNix.customEvent("a");
        ElteNix.customEvent("b");
        ElteNix.customEvent("c");
        waitUntil(() -> server.getBatches().size() == 1);
        assertEquals(3, sent("ce").size());

        ElteNix.customEvent("d");
        // Drains first so "d" is buffered before the main looper is moved on by the flush
        // interval.
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> server.getBatches().size() == 2);
        // body(1) is the second batch, sent by the timer, and it holds only "d".
        assertEquals("d", events(body(1), "ce").get(0).getString("name"));
    }

    @Test
    public void repeatedOrInvalidEventsAreRefused() throws Exception {
        init();
        // A null event name is refused, so no ce event ever reaches the server.
        ElteNix.customEvent(null);
        ElteNix.tutorialCompleted(1);
        ElteNix.realPayment("tx", 1f, "USD", "gem");
        HashMap<ReferralProperty, String> referral = new HashMap<>();
        referral.put(ReferralProperty.Custom("partner"), "x");
        ElteNix.referrer(referral);
        drain();
        // Repeating the same tutorial step, payment and referral is refused. Storage keeps 3
        // events, one of each.
        ElteNix.tutorialCompleted(1);
        ElteNix.realPayment("tx", 1f, "USD", "gem");
        ElteNix.referrer(referral);
        drain();
        assertEquals(3, SDKClient.getInstance().getUsersStorages().getEventsCount());
        send();
        assertEquals(1, sent("tr").size());
        assertEquals(1, sent("rp").size());
        // A custom referral property is sent as its own field, named by the string given to
        // Custom.
        assertEquals("x", sent("rf").get(0).getString("partner"));
        assertTrue(sent("ce").isEmpty());
    }

    @Test
    public void emptyKeyOrWrongSecretStartsNothing() {
        // With an empty key, init stops before storing a context and makes no request.
        ElteNix.init(app, "", "secret");
        assertEquals(null, SDKClient.getInstance().getContext());
        assertTrue(server.getHits().isEmpty());

        ElteNix.init(app, "key", "wrong");
        waitUntil(() -> server.getRefused().size() == 1);
        // Lets main-thread callbacks of the refused reply run before checking that init did not
        // complete.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SDKClient.getInstance().isInitialized());
    }

    @Test
    public void unsentBatchAndStateSurviveARestart() throws Exception {
        init();
        ElteNix.setCurrentLevel(4);
        ElteNix.tutorialCompleted(2);
        ElteNix.customEvent("kept");
        drain();
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
        server.stop();
        // The server is down, so this send cannot deliver and the events stay stored.
        ElteNix.sendBufferedEvents();
        Robolectric.buildActivity(Activity.class).setup().stop();
        drain();
        // the two events and the push token that the session end registered
        waitUntil(() -> SDKClient.getInstance().getUsersStorages().getEventsCount() == 3);

        server.start(port);
        // Behaves like a new process: the singletons are cleared, the files are kept, and init
        // reloads the state from them.
        resetSingletons();
        init();
        // The tutorial step saved before the restart still counts as done, so this repeat is
        // refused and only one tr is sent.
        ElteNix.tutorialCompleted(2);
        drain();
        assertEquals(4, SDKClient.getInstance().getUsersStorages().getCurrentLevel());
        send();
        assertEquals(1, sent("tr").size());
        assertEquals("kept", events(body(0), "ce").get(0).getString("name"));
        // Levels in a batch are keyed by level number, so the stored level 4 appears as key "4".
        assertTrue(body(0).getJSONArray("levels").getJSONObject(0).has("4"));
    }

    @Test
    public void eachUserGetsABatchOfTheirOwn() throws Exception {
        init();
        ElteNix.setUserId("ann");
        ElteNix.customEvent("by ann");
        drain();
        ElteNix.setUserId("bob");
        ElteNix.customEvent("by bob");
        drain();
        ElteNix.sendBufferedEvents();
        waitUntil(() -> sent("ce").size() == 2);
        List<String> users = new ArrayList<>();
        for (int i = 0; i < server.getBatches().size(); i++)
            for (org.json.JSONObject event : events(body(i), "ce"))
                users.add(query(i).replaceAll(".*cuid=(\\w+).*", "$1") + ":" + event.getString("name"));
        assertTrue(users.contains("ann:by ann"));
        assertTrue(users.contains("bob:by bob"));
    }

    @Test
    public void pushHandledBeforeInitOrBeforeAListenerWaits() throws Exception {
        // A push handled before init still posts its notification, and its pk is sent once the SDK
        // starts.
        ElteNixPushManager.displayPushNotification(app, PushTest.message("5"));
        waitUntil(() -> shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size() == 1);
        init();
        waitUntil(() -> sent("pk").size() == 1);

        // The open is replayed while no listener is set. The listener registered afterwards gets
        // that queued open exactly once.
        ElteNixPushManager.init(shadowOf(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(5).contentIntent).getSavedIntent());
        final List<String> opened = new ArrayList<>();
        ElteNixPushManager.setPushListener(new PushListener() {
            public void onRegisteredForPushNotifications(String token) {}
            public void onFailedToRegisteredForPushNotifications(String error) {}
            public void onPushNotificationsReceived(Map<String, String> data) {}
            public void onPushNotificationOpened(PushMessage message, ActionButton button) {
                opened.add(message.getSystemId() + "");
            }
        });
        assertEquals("[5]", opened.toString());
    }

    @Test
    public void signedRequestWithoutParametersIsAcceptedAndARedirectIsReadNotFollowed() throws Exception {
        init();
        // A signed request whose URL has no parameters must be answered 200 and must not land in
        // the server's refused list.
        Request signed = new Request(server.getBaseUrl() + "/core/events", "{}".getBytes("UTF-8"));
        signed.setNeedSigned(true);
        assertEquals(200, execute(signed).getResponseCode());
        assertTrue(server.getRefused().isEmpty());

        // Binding to port 0 picks a free port. Every path answers 302 with a Location on the main
        // server.
        HttpServer redirecting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirecting.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Location", server.getBaseUrl() + "/landing");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirecting.start();
        try {
            Request request = new Request("http://127.0.0.1:" + redirecting.getAddress().getPort() + "/go");
            // With redirect handling on, the response reports the Location as its redirect URL,
            // and the request is not sent on to the landing page.
            request.setNeedRedirect(true);
            assertEquals(server.getBaseUrl() + "/landing", execute(request).getRedirectUrl());
        } finally {
            // Stopped in finally, so the extra server closes even when the assertion fails.
            redirecting.stop(0);
        }
    }

    private Response execute(Request request) {
        // A one-element array lets the callback lambda store the reply, because a captured local
        // must be effectively final. If no reply comes, waitUntil fails after its 10-second limit.
        final Response[] response = new Response[1];
        new CoreAsyncTask(received -> response[0] = received).execute(request);
        waitUntil(() -> response[0] != null);
        return response[0];
    }

    @Test
    public void unreadableInstallMarkerAndLegacyFileWithoutMarkerAreSkipped() throws Exception {
        // mkdirs returns true only when it creates the directory, so this also asserts it did not
        // exist yet. Together with the b1 file, the test asserts that init still completes,
        // reports no first launch, and loads storage version 1.
        assertTrue(new File(app.getFilesDir(), "eltenix_android").mkdirs());
        Files.write(new File(app.getFilesDir(), "b1").toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        init();
        assertFalse(SDKClient.getInstance().isFirstLaunch());
        assertEquals(1, IOUtils.loadDataStorage(app).getVersion());
    }
}
