/*
 * Counts the app's started activities: the first start begins a session, the last stop ends it.
 */
package com.eltenix.core.logic.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.eltenix.core.logic.SDKClient;

/**
 * Only the start and stop callbacks act; the remaining callbacks are empty.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * The number of started activities not yet stopped; it is plain and unsynchronized, as
     * lifecycle callbacks arrive on the main thread.
     */
    private int startedActivities;

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the step from 0 to 1 starts a
        // session; when one activity starts before the previous one stops, the count stays above 0
        // and the session continues.
        if (startedActivities++ == 0)
            SDKClient.getInstance().startSession();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below 0 when a stop arrives without a matching
        // start.
        if (startedActivities > 0 && --startedActivities == 0)
            SDKClient.getInstance().endSession();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
