/*
 * Loads the current Facebook user's profile as JSON without a compile-time dependency on the
 * Facebook SDK. It reflects on the SDK's AccessToken class to read the user id and token, then
 * builds a Graph API URL from them. The request is sent through CoreAsyncTask, and the parsed
 * response body goes to the caller's ProfileCallback. A failure before sending returns silently
 * and a parse failure is only logged, so in both cases the callback is never called.
 */
package com.eltenix.core.utils.facebook;

import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class FacebookProfileLoader {
    private static FacebookProfileLoader instance;

    public static FacebookProfileLoader getInstance() {
        if (instance == null)
            instance = new FacebookProfileLoader();

        return instance;
    }

    public void loadProfile(final ProfileCallback callback) {
        try {
            Class<?> c = Class.forName("com.facebook.AccessToken");
            Method accessTokenGetter = c.getMethod("getCurrentAccessToken");
            // The getter is static, so it is invoked with a null receiver. If no token is current,
            // the getClass call below throws and the outer catch returns.
            Object accessToken = accessTokenGetter.invoke(null);

            Method method = accessToken.getClass().getMethod("getUserId");
            String userId = (String) method.invoke(accessToken);

            method = accessToken.getClass().getMethod("getToken");
            String token = (String) method.invoke(accessToken);

            Request r = new Request("https://graph.facebook.com/v2.7/" + userId + "/?access_token=" + token);
            OnRequestSend send = new OnRequestSend() {
                @Override
                public void OnSend(Response response) {
                    try {
                        JSONObject obj = new JSONObject(response.getResponseMessage());

                        callback.onProfileLoaded(obj);
                    } catch (Exception e) {
                        CoreLog.e(CoreLog.TAG, e.toString());
                    }
                }
            };

            new CoreAsyncTask(send).execute(r);
        } catch (Exception e) {
            return;
        }
    }
}
