/*
 * Everything the library keeps about the device's users between restarts: the pending metrics
 * storages (the last one belongs to the current user and takes new metrics), the current level and
 * user id, sent tutorial steps, seen transaction ids, progression events in progress, the stored
 * advertising and device ids, the tracking flag and the session. SDKClient's event queue and its
 * timers both reach it, so its methods are synchronized.
 */
package com.eltenix.core.logic;

import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionStatus;
import com.eltenix.core.data.metrics.simple.TrackingStatus;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class UsersStorages implements Serializable {
    public static final String NAME = "UsersStorages";
    private static final long serialVersionUID = 1L;

    private ArrayList<MetricsStorage> storages = new ArrayList<>();
    private int currentLevel = 1;
    private String userId;
    private HashSet<Integer> sentTutorialSteps = new HashSet<>();
    private HashSet<String> transactionIds = new HashSet<>();
    private LinkedHashMap<String, Long> inProgress = new LinkedHashMap<>();
    private String advertisingIds;
    private String deviceIds;
    private boolean trackingEnabled = true;
    private long sessionId;

    private transient ReferralState referralState;
    private transient boolean firstLaunch;

    public UsersStorages() {
        storages.add(new MetricsStorage());
    }

    private MetricsStorage current() {
        return storages.get(storages.size() - 1);
    }

    /**
     * With tracking off only the tracking status itself is recorded. A progression start is noted
     * as in progress, and its end gets the duration since then. Every metric carries the keys of
     * the progression events in progress.
     */
    public synchronized boolean addMetric(Metric metric) {
        if (!trackingEnabled && !(metric instanceof TrackingStatus)) {
            CoreLog.i("ElteNix", CoreLog.TRACKING_DISABLED);
            return false;
        }
        ProgressionEvent progression = metric instanceof ProgressionEvent ? (ProgressionEvent) metric : null;
        if (progression != null && progression.getStatus() == ProgressionStatus.Closing) {
            Long start = inProgress.remove(progression.getEventId());
            if (start != null)
                progression.setDuration(DeviceUtils.getCurrentUnixTime() - start);
        }
        boolean added = current().addMetricWithInProgress(currentLevel, metric, new ArrayList<>(inProgress.keySet()));
        if (added && progression != null && progression.getStatus() == ProgressionStatus.Opened)
            inProgress.put(progression.getEventId(), DeviceUtils.getCurrentUnixTime());
        return added;
    }

    public synchronized void setLevel(int level, HashMap<String, Integer> balance, boolean isNew) {
        currentLevel = level;
        current().setLevel(level, balance, isNew);
    }

    /**
     * Moves to the level without a level-up; the level's own data is left as it is.
     */
    public synchronized void setCurrentLevel(int level) {
        if (level == currentLevel) return;
        setLevel(level, null, false);
    }

    public synchronized int getCurrentLevel() {
        return currentLevel;
    }

    public synchronized void addSpent(int level, int amount, String currencyName) {
        current().addSpent(level, amount, currencyName);
    }

    public synchronized void addEarned(int level, int amount, String currencyName) {
        current().addEarned(level, amount, currencyName);
    }

    public synchronized void addBought(int level, int amount, String currencyName) {
        current().addBought(level, amount, currencyName);
    }

    /**
     * Records the id; true when it was seen before.
     */
    public synchronized boolean isTransactionRejected(String transactionId) {
        return !transactionIds.add(transactionId);
    }

    public synchronized boolean isTutorialStepSent(int step) {
        return sentTutorialSteps.contains(step);
    }

    public synchronized void markTutorialStepSent(int step) {
        sentTutorialSteps.add(step);
    }

    public ReferralState getReferralState() {
        return referralState;
    }

    public void setReferralState(ReferralState referralState) {
        this.referralState = referralState;
    }

    public synchronized int getEventsCount() {
        int count = 0;
        for (MetricsStorage storage : storages)
            count += storage.size();
        return count;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /**
     * Another user gets a storage of their own, so each user's events go out under their id.
     */
    public synchronized void setUserId(String userId) {
        if (userId.equals(this.userId)) return;
        this.userId = userId;
        MetricsStorage storage = new MetricsStorage(currentLevel);
        storage.setUserId(userId);
        storages.add(storage);
    }

    /**
     * The pending events of the old id go out under the new one, with the old id as previous.
     */
    public synchronized void replaceUserId(String oldUserId, String newUserId) {
        for (MetricsStorage storage : storages) {
            if (oldUserId.equals(storage.getUserId())) {
                storage.setUserId(newUserId);
                storage.setPrevUserId(oldUserId);
            }
        }
        if (oldUserId.equals(userId))
            userId = newUserId;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public synchronized String getAdvertisingIds() {
        return advertisingIds;
    }

    public synchronized void saveAdvertisingIds(String ids) {
        advertisingIds = ids;
    }

    public synchronized String getDeviceIds() {
        return deviceIds;
    }

    public synchronized void saveDeviceIds(String ids) {
        deviceIds = ids;
    }

    public synchronized boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public synchronized void setTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
    }

    public synchronized void startSession() {
        sessionId = DeviceUtils.getCurrentUnixTime();
    }

    public synchronized void endSession() {
        sessionId = 0;
    }

    /**
     * The start time of the running session, 0 between sessions.
     */
    public synchronized long getSessionId() {
        return sessionId;
    }

    /**
     * Hands over the pending storages for sending. The current user goes on in a fresh storage
     * that keeps the data of the levels above the current one, where the currency of this level
     * adds up.
     */
    public synchronized ArrayList<MetricsStorage> takeStorages() {
        ArrayList<MetricsStorage> taken = storages;
        MetricsStorage fresh = new MetricsStorage(currentLevel);
        fresh.copyLevelsAbove(currentLevel, current());
        fresh.flushLevels();
        fresh.setUserId(userId);
        storages = new ArrayList<>();
        storages.add(fresh);
        return taken;
    }

    /**
     * Puts storages that the server did not take back in front of the pending ones.
     */
    public synchronized void restoreStorages(List<MetricsStorage> unsent) {
        storages.addAll(0, unsent);
    }
}
