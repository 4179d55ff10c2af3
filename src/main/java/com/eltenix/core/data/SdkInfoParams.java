/*
 * Collects the app version, the SDK version and an optional config version into a map, and copies
 * that map into a new JSON object on each toJson call.
 */
package com.eltenix.core.data;

import android.content.Context;

import com.eltenix.core.ElteNix;
import com.eltenix.core.utils.AppInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkInfoParams {
    private HashMap<String, Object> params;

    public SdkInfoParams(Context context, String configVersion) {
        params = new HashMap<>();

        params.put("appVersion", AppInfo.getAppVersion(context));
        params.put("sdkVersion", ElteNix.getSdkVersion());
        // A null or empty configVersion leaves the key out entirely instead of storing an empty
        // value.
        if (configVersion != null && !configVersion.equals(""))
            params.put("configVersion", configVersion);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            // Any failure is printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return json;
    }
}
