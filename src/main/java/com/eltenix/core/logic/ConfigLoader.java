/*
 * Fetches the configuration: the balancer (NetworkConsts.MAIN_SERVER, or the address in the
 * system property eltenix.server) hands out a worker, and the worker answers a signed request that
 * carries the app key and the device ids with the configuration. The configuration is saved and
 * handed to the listener; a failure is logged and the library stays uninitialized.
 */
package com.eltenix.core.logic;

import android.content.Context;

import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.data.consts.RequestParams;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.InitListener;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.OnPairCallback;
import com.eltenix.core.utils.log.CoreLog;

import org.json.JSONObject;

public class ConfigLoader {
    /**
     * Read on every load, so it must be set before load is called.
     */
    public static final String SERVER_PROPERTY = "eltenix.server";

    public static void load(final Context context, final InitListener listener) {
        // The device ids come back asynchronously, so both requests are started inside this
        // callback.
        DeviceUtils.getDeviceIDs(context, new OnPairCallback() {
            @Override
            public void onResult(final String id, final String prevId) {
                // The balancer request carries only the app key; the device ids and signing come
                // with the worker request built below.
                Request balancer = new Request(System.getProperty(SERVER_PROPERTY, NetworkConsts.MAIN_SERVER) + "/" + NetworkConsts.NODE_FUNCTION);
                balancer.addParameter("app", SDKClient.getInstance().getApplicationKey());
                new CoreAsyncTask(new OnRequestSend() {
                    @Override
                    public void OnSend(Response response) {
                        // parse never returns null, so a missing response, a body that isn't JSON
                        // or a missing "url" all end up as a null worker here.
                        final String worker = parse(response).optString("url", null);
                        if (worker == null) {
                            CoreLog.e("ElteNix", "Can't get the server address: " + response);
                            return;
                        }
                        // This storage holds only the ids; it is used to build the config request,
                        // which takes the path worker + CORE + "/config".
                        final NetworkStorage ids = new NetworkStorage();
                        ids.setDeviceIds(id, prevId);
                        Request config = ids.newRequest(worker + NetworkConsts.CORE + "/config", null);
                        // The first-launch flag is added only when the client reports a first
                        // launch.
                        if (SDKClient.getInstance().isFirstLaunch())
                            config.addParameter(RequestParams.FIRST_LAUNCH, 1);
                        new CoreAsyncTask(new OnRequestSend() {
                            @Override
                            public void OnSend(Response response) {
                                // Any answer other than CODE_OK stops here, and load makes no
                                // further attempt.
                                if (response == null || response.getResponseCode() != Response.CODE_OK) {
                                    CoreLog.e("ElteNix", "Can't load the configuration: " + response);
                                    return;
                                }
                                // A new storage is built from the worker and the config JSON, so
                                // the ids are set on it again.
                                NetworkStorage networkStorage = new NetworkStorage(worker, parse(response));
                                networkStorage.setDeviceIds(id, prevId);
                                // The configuration is saved before the listener is told.
                                IOUtils.saveStorage(context, networkStorage, NetworkStorage.NAME, true);
                                listener.onInit(networkStorage);
                            }
                        }).execute(config);
                    }
                }).execute(balancer);
            }
        });
    }

    /**
     * Any failure, including a null response or an invalid body, yields an empty object, so
     * callers see absent keys instead of an exception.
     */
    private static JSONObject parse(Response response) {
        try {
            return new JSONObject(response.getResponseMessage());
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
