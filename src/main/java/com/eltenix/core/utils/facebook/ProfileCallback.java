/*
 * Receives the parsed Graph API profile once FacebookProfileLoader's request succeeds.
 */
package com.eltenix.core.utils.facebook;

import org.json.JSONObject;

public interface ProfileCallback {
    void onProfileLoaded(JSONObject object);
}
