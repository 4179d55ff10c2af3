/*
 * The state of one initialized library: the context and keys, the users' storages and the server
 * configuration, whether initialization has completed, and the sending of buffered events.
 */
package com.eltenix.core.logic.internal;

import android.content.Context;

import com.eltenix.core.data.SdkInfoParams;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.data.consts.RequestParams;
import com.eltenix.core.identity.UuidProvider;
import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;
import com.eltenix.core.logic.ReferralState;
import com.eltenix.core.logic.UsersStorages;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallTracker;
import com.eltenix.core.utils.metrics.UserMetricsBatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Built only through SdkStateBuilder; usersStorages and networkStorage stay null until load or
 * setNetworkStorage, so the getters and sendEvents need load first.
 */
public class SdkState {
    private final Context context;
    private final String applicationKey;
    private final String secretKey;

    private UsersStorages usersStorages;
    private NetworkStorage networkStorage;
    /**
     * volatile, so a flag set by completeInitialization on one thread is seen by isInitialized on
     * any other.
     */
    private volatile boolean initialized;

    private SdkState(SdkStateBuilder builder) {
        context = builder.context;
        applicationKey = builder.applicationKey;
        secretKey = builder.secretKey;
    }

    /**
     * Loads what an earlier run saved, or fresh storages on the first run.
     */
    public void load() {
        usersStorages = IOUtils.loadStorage(context, UsersStorages.class, UsersStorages.NAME, true);
        // The referral state and the first-launch flag are transient in UsersStorages and not part
        // of what was loaded, so they are set on it after every load.
        usersStorages.setReferralState(IOUtils.loadDataStorage(context));
        usersStorages.setFirstLaunch(InstallTracker.isNewInstall(context));
        networkStorage = IOUtils.loadStorage(context, NetworkStorage.class, NetworkStorage.NAME, true);
    }

    /**
     * Holds the storages' lock, so nothing changes them while they are written.
     */
    public void save() {
        // Locks the same monitor that UsersStorages' synchronized methods use, so no addMetric or
        // takeStorages runs while it is written.
        synchronized (usersStorages) {
            IOUtils.saveStorage(context, usersStorages, UsersStorages.NAME, true);
            // The referral state is written to its own file, since UsersStorages does not
            // serialize it.
            IOUtils.saveStorage(context, usersStorages.getReferralState(), ReferralState.STORAGE_NAME, false);
        }
    }

    /**
     * Takes every pending storage and sends each user's storages as one batch. A batch that the
     * server did not take goes back to the pending storages.
     */
    public void sendEvents() {
        // The taken storages are wrapped in a batch only so they can be polled one by one, in
        // order.
        UserMetricsBatch pending = new UserMetricsBatch();
        pending.setStorages(usersStorages.takeStorages());
        ArrayList<UserMetricsBatch> batches = new ArrayList<>();
        UserMetricsBatch batch = null;
        MetricsStorage storage;
        while ((storage = pending.pollStorage()) != null) {
            // Only the previous storage is compared, so storages of users A, A, B, A give three
            // batches: A with 2, B with 1 and A with 1.
            if (batch == null || !isSameUser(batch, storage)) {
                batch = new UserMetricsBatch();
                batch.setStorages(new ArrayList<MetricsStorage>());
                // Each batch takes the configuration current at this moment; its url, config
                // version and device ids shape the request.
                batch.setProfile(networkStorage);
                batches.add(batch);
            }
            batch.getStorages().add(storage);
        }
        for (UserMetricsBatch userBatch : batches)
            send(userBatch);
    }

    /**
     * A storage goes on the batch of the storage before it when both belong to one user, also
     * when the user's id was replaced in between.
     */
    private static boolean isSameUser(UserMetricsBatch batch, MetricsStorage storage) {
        // Compares against the storage last added to the batch; a null id matches only another
        // null id, never a previous id.
        String lastUserId = batch.getStorages().get(batch.getStorages().size() - 1).getUserId();
        return lastUserId == null ? storage.getUserId() == null
                : lastUserId.equals(storage.getUserId()) || lastUserId.equals(storage.getPrevUserId());
    }

    private void send(final UserMetricsBatch batch) {
        batch.mergeStorages();
        batch.propagateIdentity();
        // The batch goes out under the ids of its last storage, the newest one.
        MetricsStorage last = batch.getStorages().get(batch.getStorages().size() - 1);
        batch.setUserId(last.getUserId());
        batch.setPrevUserId(last.getPrevUserId());

        int count = 0;
        JSONArray levels = new JSONArray();
        for (MetricsStorage storage : batch.getStorages()) {
            count += storage.size();
            levels.put(storage.toJSON());
        }
        // With no events, no request is made for this batch and nothing is restored or saved for
        // it.
        if (count == 0) return;

        JSONObject body = new JSONObject();
        // If building the body fails, the exception is printed and the request still goes out with
        // whatever keys were put.
        try {
            body.put("info", new SdkInfoParams(context, batch.getProfile().getConfigVersion()).toJson());
            body.put("levels", levels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A non-null body makes newRequest build a POST; the JSON text is sent as UTF-8 bytes.
        Request request = batch.getProfile().newRequest(batch.getProfile().getServerUrl() + NetworkConsts.CORE + "/events",
                body.toString().getBytes(Charset.forName("UTF-8")));
        request.addParameter(RequestParams.UID, UuidProvider.getUdid(context));
        request.addParameter(RequestParams.CUID, batch.getUserId());
        request.addParameter(RequestParams.PREV_CUID, batch.getPrevUserId());
        // Runs when the request finishes: a missing response or any code other than CODE_OK puts
        // the batch's storages back in front of the pending ones, and in both cases the storages
        // are then saved.
        new CoreAsyncTask(new OnRequestSend() {
            @Override
            public void OnSend(Response response) {
                if (response == null || response.getResponseCode() != Response.CODE_OK)
                    usersStorages.restoreStorages(batch.getStorages());
                save();
            }
        }).execute(request);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void completeInitialization() {
        initialized = true;
    }

    public boolean isTrackingEnabled() {
        return usersStorages.isTrackingEnabled();
    }

    /**
     * Saved at once, so the choice holds after a restart.
     */
    public void setTrackingEnabled(boolean enabled) {
        // The new value is set before save, so the file holds it.
        usersStorages.setTrackingEnabled(enabled);
        save();
    }

    public NetworkStorage getNetworkStorage() {
        return networkStorage;
    }

    public void setNetworkStorage(NetworkStorage networkStorage) {
        this.networkStorage = networkStorage;
    }

    /**
     * Reads the loaded configuration, so it needs load or setNetworkStorage first.
     */
    public int getEventsLimit() {
        return networkStorage.getEventsLimit();
    }

    public UsersStorages getUsersStorages() {
        return usersStorages;
    }

    public Context getContext() {
        return context;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * The id set by the app, else the device's own id.
     */
    public String getUserUdid() {
        String userId = usersStorages.getUserId();
        // The device id is used only while the app has set no user id.
        return userId != null ? userId : UuidProvider.getUdid(context);
    }

    public static class SdkStateBuilder {
        private final Context context;
        private String applicationKey;
        private String secretKey;

        public SdkStateBuilder(Context context) {
            // Keeps the application context rather than the given one, so the state holds no
            // activity; a null context throws here.
            this.context = context.getApplicationContext();
        }

        public SdkStateBuilder setApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public SdkStateBuilder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        /**
         * The keys are not checked here; build accepts null or empty keys.
         */
        public SdkState build() {
            return new SdkState(this);
        }
    }
}

