/*
 * Holds one user's profile storage and an ordered list of metrics storages being prepared for
 * sending. pollStorage consumes the list from the front, and mergeStorages folds people data from
 * the later storages into the first one. propagateIdentity copies the last storage's user ids onto
 * all earlier ones. All three need setStorages to have been called first, because the list is
 * never created here.
 */
package com.eltenix.core.utils.metrics;

import com.eltenix.core.logic.MetricsStorage;
import com.eltenix.core.logic.NetworkStorage;

import java.util.ArrayList;

public class UserMetricsBatch {
    private String userId;
    private String prevUserId;
    private NetworkStorage profile;
    private ArrayList<MetricsStorage> storages;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrevUserId() {
        return prevUserId;
    }

    public void setPrevUserId(String prevUserId) {
        this.prevUserId = prevUserId;
    }

    public NetworkStorage getProfile() {
        return profile;
    }

    public void setProfile(NetworkStorage profile) {
        this.profile = profile;
    }

    public ArrayList<MetricsStorage> getStorages() {
        return storages;
    }

    public void setStorages(ArrayList<MetricsStorage> storages) {
        this.storages = storages;
    }

    /**
     * Returns null once the list is empty, so a caller can loop until null to drain it.
     */
    public MetricsStorage pollStorage() {
        if (storages.size() > 0) {
            MetricsStorage storage = storages.get(0);
            storages.remove(storage);
            return storage;
        }
        return null;
    }

    /**
     * With zero or one storage nothing happens. Storages that still hold data after absorbing stay
     * in the list, and removals are collected and applied after the loop so indices do not shift
     * mid-iteration.
     */
    public void mergeStorages() {
        if (storages.size() > 1) {
            MetricsStorage mainStorage = storages.get(0);
            ArrayList<MetricsStorage> storagesToRemove = new ArrayList<>();

            for (int i = 1; i < storages.size(); i++) {
                MetricsStorage storage = storages.get(i);
                mainStorage.absorbPeopleData(storage);

                if (storage.size() == 0) {
                    storagesToRemove.add(storage);
                }
            }

            storages.removeAll(storagesToRemove);
        }
    }

    public void propagateIdentity() {
        // propagate userId and prevUserId
        if (storages.size() > 1) {
            // The last storage is taken as the current identity. With three storages, entries 0
            // and 1 take its userId and prevUserId; a single storage is left unchanged.
            MetricsStorage lastStorage = storages.get(storages.size()-1);

            for (int j=0; j<storages.size()-1;j++) {
                MetricsStorage storage = storages.get(j);
                storage.setUserId(lastStorage.getUserId());
                storage.setPrevUserId(lastStorage.getPrevUserId());
            }
        }
    }
}
