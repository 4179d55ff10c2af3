package com.eltenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltenix.core.ElteNix;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.logic.SDKClient;

import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsJobsTest extends SdkTestBase {

    @Test
    public void initFetchesTheConfigurationFromTheServer() {
        init();
        assertEquals("1.13.9", ElteNix.getSdkVersion());
        assertEquals(60000, SDKClient.getInstance().getNetworkStorage().getFlushInterval());
        assertTrue(server.getHits().get(0).startsWith("/get_worker_server_url_v3/?app=key"));
        assertTrue(server.getHits().get(1).startsWith("/core/config/"));
        assertTrue(server.getRefused().isEmpty());
    }

    @Test
    public void customEventReachesTheServer() throws Exception {
        init();
        ElteNix.customEvent("opened_shop", new CustomEventParams().setString("from", "menu"));
        ElteNix.customEvent("opened_shop", new CustomEventParams().setString("from", "menu"));
        JSONObject body = send();
        JSONObject event = events(body, "ce").get(0);
        assertEquals("opened_shop", event.getString("name"));
        assertEquals(2, event.getInt("count"));
        assertEquals("menu", event.getJSONObject("params").getString("from"));
        assertEquals("1.13.9", body.getJSONObject("info").getString("sdkVersion"));
        assertFalse(query(0).contains("cuid="));
    }
}
