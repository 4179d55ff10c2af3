/*
 * Base class for the SDK's Robolectric tests. Before each test it clears the SDK singletons and
 * starts the analytics server with secret "secret". It points the SDK at that server through the
 * eltenix.server system property, keeps the Application, and grants INTERNET. After the test it
 * stops the server. The helpers let tests start the SDK, wait for its event queue and uploads, and
 * parse each received batch. A batch is stored as a query string, a tab, and a JSON body, and the
 * helpers read events out of it by code.
 */
package com.eltenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.InstallTracker;
import com.eltenix.push.PushHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import stub.AnalyticsServer;

/** Starts the stand-in server, grants INTERNET as Android does at install, and resets the singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AnalyticsServer server;
    protected Application app;

    @Before
    public void setUpSdk() throws Exception {
        // Runs before the server starts, so no SDK object from an earlier test carries over into
        // this one.
        resetSingletons();
        server = new AnalyticsServer("secret");
        server.start();
        System.setProperty("eltenix.server", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDownSdk() {
        server.stop();
    }

    /** A new process: the singletons go, the files stay. */
    protected static void resetSingletons() throws Exception {
        // Uses reflection to set private statics to null. If one of these fields is renamed,
        // getDeclaredField throws and every test fails in setup.
        setStatic(SDKClient.class, "instance", null);
        setStatic(PushHandler.class, "instance", null);
        setStatic(InstallTracker.class, "installId", null);
        DeviceUtils.CurrentAdId = null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void init() {
        // The key is non-empty and the secret matches the server's, so init is accepted. The wait
        // fails after 10 seconds if it never completes.
        ElteNix.init(app, "key", "secret");
        waitUntil(() -> SDKClient.getInstance().isInitialized());
    }

    /** Waits until the event queue has run what is enqueued, and what that enqueues in turn. */
    protected void drain() {
        // Each round queues a latch countdown and waits for it, so the work queued ahead of it has
        // run. Three rounds cover three levels: if A queues B and B queues C, round one passes A,
        // round two passes B, and round three passes C.
        for (int depth = 0; depth < 3; depth++) {
            CountDownLatch done = new CountDownLatch(1);
            SDKClient.getInstance().addToEventQueue(done::countDown);
            waitUntil(() -> done.getCount() == 0);
        }
    }

    protected void waitUntil(Callable<Boolean> condition) {
        // Polls every 5 ms for up to 10 seconds, idling the main looper on each pass so posted
        // callbacks can run. The timeout's AssertionError is an Error, not an Exception, so it
        // passes the catch unwrapped, while exceptions from the condition are wrapped.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out; server saw " + server.getHits(), System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends what is buffered and waits for the server to get it. */
    protected JSONObject send() {
        // Counts batches first, so the wait is for a batch that arrives after this send. Draining
        // before the send makes sure queued events are buffered, and draining after lets follow-up
        // work settle.
        int before = server.getBatches().size();
        drain();
        ElteNix.sendBufferedEvents();
        waitUntil(() -> server.getBatches().size() > before);
        drain();
        return body(server.getBatches().size() - 1);
    }

    protected JSONObject body(int index) {
        try {
            // A limit of 2 splits only at the first tab. "cuid=ann\t{...}" yields "cuid=ann" as
            // the query and the rest as the JSON, even if the JSON holds tabs.
            return new JSONObject(server.getBatches().get(index).split("\t", 2)[1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected String query(int index) {
        return server.getBatches().get(index).split("\t", 2)[0];
    }

    /** Every event of the given code that the server received so far. */
    protected List<JSONObject> sent(String code) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < server.getBatches().size(); i++)
            found.addAll(events(body(i), code));
        return found;
    }

    /** Every event of the given code in a batch, across levels. */
    protected static List<JSONObject> events(JSONObject body, String code) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // The body holds a "levels" array whose entries map keys to objects with an optional
        // "events" map of code to array. For example,
        // {"levels":[{"4":{"events":{"ce":[{"name":"kept"}]}}}]} yields one ce event. Entries
        // without events are skipped.
        for (int i = 0; i < body.getJSONArray("levels").length(); i++) {
            JSONObject storage = body.getJSONArray("levels").getJSONObject(i);
            for (java.util.Iterator<String> it = storage.keys(); it.hasNext(); ) {
                JSONObject events = storage.getJSONObject(it.next()).optJSONObject("events");
                if (events != null && events.has(code))
                    for (int j = 0; j < events.getJSONArray(code).length(); j++)
                        found.add(events.getJSONArray(code).getJSONObject(j));
            }
        }
        return found;
    }
}
