/*
 * Tests the analytics facade end to end, the way an app calls it. Each test starts the SDK with
 * the base class's init, drives it through ElteNix calls, waits with drain or waitUntil, and then
 * checks either the requests the test server recorded or the client's stored state.
 * resetSingletons followed by another init stands in for an app restart, which shows what survives
 * in storage.
 */
package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.Gender;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;

/** The analytics facade as an app calls it. */
public class AnalyticsTest extends SdkTestBase {

    @Test
    public void initFetchesTheConfigurationFromTheServer() {
        init();
        assertEquals("1.13.9", ElteNix.getSdkVersion());
        // The flush interval of 60000 milliseconds comes from the configuration fetched at init.
        assertEquals(60000, SDKClient.getInstance().getNetworkStorage().getFlushInterval());
        // The worker server URL is requested first and the core config second.
        assertTrue(server.getHits().get(0).startsWith("/get_worker_server_url_v3/?app=key"));
        assertTrue(server.getHits().get(1).startsWith("/core/config/"));
        assertTrue(server.getRefused().isEmpty());
    }

    @Test
    public void eachEventKindReachesTheServer() throws Exception {
        init();
        // Two custom events with the same name and params are counted as one entry, which the
        // count of 2 checks below.
        ElteNix.customEvent("opened_shop", new CustomEventParams().setString("from", "menu"));
        ElteNix.customEvent("opened_shop", new CustomEventParams().setString("from", "menu"));
        // The start and end of the progression become two "pe" entries; only the ending one
        // carries a duration.
        ElteNix.startProgressionEvent("quest", new ProgressionEventParams().setDifficulty(2));
        // This purchase happens while "quest" is in progress, so its "ip" entry lists it in
        // inProgress.
        ElteNix.inAppPurchase("sword", "weapon", 100, 1, "gold");
        drain();
        ElteNix.endProgressionEvent("quest", new ProgressionEventParams().setSuccessfulCompletion(true));
        HashMap<String, Integer> items = new HashMap<>();
        items.put("gems", 2);
        ElteNix.inAppPurchase("pack", "bundle", 5, items);
        ElteNix.currencyAccrual("gold", 50, AccrualType.Earned);
        ElteNix.currencyAccrual("gems", 7, AccrualType.Purchased);
        ElteNix.realPayment("tx-1", 4.99f, "USD", "starter");
        ElteNix.tutorialCompleted(1);
        ElteNix.socialNetworkConnect(SocialNetwork.Facebook);
        ElteNix.socialNetworkPost(SocialNetwork.Twitter, "hi");
        HashMap<ReferralProperty, String> referral = new HashMap<>();
        referral.put(ReferralProperty.RFSource, "ads");
        ElteNix.referrer(referral);
        drain();
        JSONObject first = send();
        assertEquals(2, events(first, "ce").get(0).getInt("count"));
        assertEquals("menu", events(first, "ce").get(0).getJSONObject("params").getString("from"));
        assertEquals(2, events(first, "pe").size());
        assertTrue(events(first, "pe").get(1).has("duration"));
        assertEquals("[\"quest\"]", events(first, "ip").get(0).getJSONArray("inProgress").toString());
        assertEquals(2, events(first, "ip").size());
        assertEquals("tx-1", events(first, "rp").get(0).getString("transactionId"));
        assertEquals(1, events(first, "tr").get(0).getInt("step"));
        // SocialNetwork.Facebook goes out as "fb", and the RFSource referral property goes out as
        // "publisher".
        assertEquals("fb", events(first, "sc").get(0).getString("network"));
        assertEquals("hi", events(first, "sp").get(0).getString("message"));
        assertEquals("ads", events(first, "rf").get(0).getString("publisher"));
        assertEquals("1.13.9", first.getJSONObject("info").getString("sdkVersion"));

        // what was earned, spent and bought on level 1 goes out with the level-up to 2
        HashMap<String, Integer> balance = new HashMap<>();
        balance.put("gold", 150);
        ElteNix.levelUp(2, balance);
        drain();
        JSONObject level2 = send().getJSONArray("levels").getJSONObject(0).getJSONObject("2");
        assertEquals(150, level2.getJSONObject("balance").getInt("gold"));
        assertEquals(50, level2.getJSONObject("earned").getInt("gold"));
        assertEquals(7, level2.getJSONObject("bought").getInt("gems"));
        assertEquals(1, level2.getJSONObject("spent").getInt("gold"));
        assertTrue(level2.getLong("timestamp") > 0);
    }

    @Test
    public void sessionFollowsTheAppsActivitiesAndAliveFollowsAQuietInterval() throws Exception {
        init();
        // setup takes the activity through create, start and resume, which opens a session with a
        // positive id.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        drain();
        assertTrue(SDKClient.getInstance().getUsersStorages().getSessionId() > 0);

        // Five minutes of main-looper time with no other calls let the alive timer fire, and its
        // "al" event arrives in the first batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil(() -> !server.getBatches().isEmpty());
        assertEquals(1, events(body(0), "al").size());

        // Stopping the only activity closes the session, and the id falls back to 0.
        activity.stop();
        drain();
        assertEquals(0, SDKClient.getInstance().getUsersStorages().getSessionId());
    }

    @Test
    public void userIdsGoWithTheirEvents() throws Exception {
        init();
        String udid = ElteNix.getUUID();
        // Until a user id is set, the user id is the device UUID.
        assertEquals(udid, ElteNix.getUserId());
        ElteNix.setUserId("alice");
        ElteNix.customEvent("a");
        drain();
        assertEquals("alice", ElteNix.getUserId());
        ElteNix.replaceUserId("alice", "alice2");
        ElteNix.customEvent("b");
        drain();
        send();
        String query = query(server.getBatches().size() - 1);
        // The trailing "&" makes each parameter match its whole value. The current id goes as cuid
        // and the replaced one as pcuid, so "pcuid=alice&" cannot match alice2.
        assertTrue(query.contains("cuid=alice2&") && query.contains("pcuid=alice&"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", ElteNix.getOdin1()); // SHA-1 of "abc"

        // The activity is stopped before the reset so the session closes and the ids are stored.
        // After a new init, both the UUID and the replaced user id come back.
        Robolectric.buildActivity(Activity.class).setup().stop();
        drain();
        resetSingletons();
        init();
        assertEquals(udid, ElteNix.getUUID());
        assertEquals("alice2", ElteNix.getUserId());
    }

    @Test
    public void trackingOffSendsItsStatusThenNothingUntilTurnedOn() throws Exception {
        init();
        // Turning tracking off still sends a "ts" status with enabled false before anything is
        // dropped.
        ElteNix.setTrackingAvailability(false);
        waitUntil(() -> !server.getBatches().isEmpty());
        assertFalse(events(body(0), "ts").get(0).getBoolean("enabled"));
        ElteNix.customEvent("ignored");
        drain();
        // While tracking is off, new events are dropped rather than stored, so the count stays at
        // 0.
        assertEquals(0, SDKClient.getInstance().getUsersStorages().getEventsCount());

        resetSingletons();
        int hits = server.getHits().size();
        // After a restart with tracking still off, init neither initializes the client nor
        // contacts the server, so the hit count is unchanged.
        ElteNix.init(app, "key", "secret");
        drain();
        assertFalse(SDKClient.getInstance().isInitialized());
        assertEquals(hits, server.getHits().size());

        ElteNix.setTrackingAvailability(true);
        waitUntil(() -> SDKClient.getInstance().isInitialized());
        // One minute matches the 60000-millisecond flush interval, which lets a second batch carry
        // enabled true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitUntil(() -> server.getBatches().size() > 1);
        assertTrue(events(body(1), "ts").get(0).getBoolean("enabled"));
    }

    @Test
    public void playerProfileIsSentAsPeopleData() throws Exception {
        init();
        ElteNix.getActivePlayer().setName("Ann");
        ElteNix.getActivePlayer().setAge(30);
        ElteNix.getActivePlayer().setGender(Gender.Female);
        drain();
        JSONObject people = events(send(), "pl").get(0);
        assertEquals("Ann", people.getString("name"));
        assertEquals(30, people.getInt("age"));
        // Gender.Female is sent as 2.
        assertEquals(2, people.getInt("gender"));
    }

    @Test
    public void logLevelGatesWhatCoreLogPrints() {
        // At LogLevel.No, even info is not printed.
        ElteNix.setLogLevel(LogLevel.No);
        CoreLog.i("ElteNix", "hidden");
        ElteNix.setLogLevel(LogLevel.Info);
        CoreLog.d("ElteNix", "debug");
        CoreLog.i("ElteNix", "info");
        CoreLog.e("ElteNix", "error below the level");
        // At Info, the test expects CoreLog.d and CoreLog.i to print and CoreLog.e not to, with
        // the debug line first.
        assertEquals(2, ShadowLog.getLogsForTag("ElteNix").size());
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("ElteNix").get(0).type);
        assertNull(findLog("hidden"));
        assertNull(findLog("error below the level"));
    }

    /**
     * Returns the first log under the ElteNix tag whose message equals msg exactly, or null when
     * none does.
     */
    private static ShadowLog.LogItem findLog(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ElteNix"))
            if (item.msg.equals(msg)) return item;
        return null;
    }
}
