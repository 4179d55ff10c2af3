/*
 * Singleton entry point of the SDK: public calls wrap their work in Runnables on an EventQueue,
 * and those tasks act on the SdkState built in initialize. Initialization either loads
 * configuration and, through initListener, records the NetworkStorage, starts the queue and the
 * flush and alive timers and registers lifecycle callbacks, or, with tracking off, only starts the
 * queue. Metrics go to UsersStorages. They are sent at once for fast-send metrics, when the
 * pending count reaches the events limit, or on the repeating flush and alive timers, which run on
 * a main-looper Handler. endSession saves state and cancels both timers, and startSession
 * schedules them again.
 */
package com.eltenix.core.logic;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eltenix.core.ElteNix;
import com.eltenix.core.identity.UuidProvider;
import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.Metric;
import com.eltenix.core.data.metrics.ReferralMetric;
import com.eltenix.core.data.metrics.aggregated.currencyaccrual.CurrencyAccrualMetric;
import com.eltenix.core.data.metrics.aggregated.events.CustomEvent;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.ingamepurchase.InGamePurchaseMetric;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionEvent;
import com.eltenix.core.data.metrics.aggregated.progression.ProgressionStatus;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.data.metrics.aggregated.realpayment.RealPaymentMetric;
import com.eltenix.core.data.metrics.simple.AliveMetric;
import com.eltenix.core.data.metrics.simple.SocialConnectMetric;
import com.eltenix.core.data.metrics.simple.SocialPostMetric;
import com.eltenix.core.data.metrics.simple.TrackingStatus;
import com.eltenix.core.data.metrics.simple.TutorialMetric;
import com.eltenix.core.logic.internal.EventQueue;
import com.eltenix.core.logic.internal.InitValidator;
import com.eltenix.core.logic.internal.LifecycleTracker;
import com.eltenix.core.logic.internal.SdkState;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.network.InitListener;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.PushHandler;
import com.eltenix.push.metrics.PushMetricsCollector;

import java.util.HashMap;
import java.util.Map;

public final class SDKClient {
    public static final String TAG = "SDKClient";
    /**
     * Created on the first getInstance call.
     */
    private static SDKClient instance = null;

    /**
     * Null until initialize succeeds, so most tasks that use it assume initialize already ran.
     */
    private SdkState sdkState;
    /**
     * Bound to the main looper in initialize; while it is null, the scheduling tasks do nothing.
     */
    private Handler handler;

    private EventQueue eventQueue;

    private People activePlayer = new People();
    private LifecycleTracker lifecycleTracker;

    /**
     * Runs on the main thread. The send, the alive metric and the second send are only enqueued,
     * so they run in that order on the event queue, and then the next alive tick is scheduled.
     */
    private Runnable aliveTask = new Runnable() {
        @Override
        public void run() {
            sendBufferedEvents();

            AliveMetric alive = new AliveMetric();
            addMetric(alive);
            sendBufferedEvents();
            scheduleAliveMetric();
        }
    };

    /**
     * Sends only once initialized but always reschedules itself, so the flush timer repeats until
     * endSession removes it.
     */
    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (sdkState != null && sdkState.isInitialized())
                sendQueuedEvents();
            scheduleFlush();
        }
    };

    private final InitListener initListener = new InitListener() {

        @Override
        public void onInit(NetworkStorage networkStorage) {
            // The NetworkStorage must be stored before the timers are scheduled, because both
            // scheduling tasks read their intervals from it.
            sdkState.setNetworkStorage(networkStorage);

            sdkState.completeInitialization();

            // Falls back to the first saved advertising id when none is known yet.
            if (DeviceUtils.CurrentAdId == null) {
                DeviceUtils.CurrentAdId = DeviceUtils.getSavedAdvertisingIds(sdkState.getUsersStorages())[0];
            }

            eventQueue.start();
            scheduleFlush();
            scheduleAliveMetric();

            obtainPushMetrics();

            // Lifecycle callbacks are registered only after configuration loads successfully, and
            // once: a later load (tracking turned on again) first takes the earlier registration off.
            Application application = ((Application) sdkState.getContext().getApplicationContext());
            application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
            application.registerActivityLifecycleCallbacks(lifecycleTracker);

            CoreLog.i("ElteNix", "Init sdk with key " + sdkState.getApplicationKey() + " and version " + ElteNix.getSdkVersion());
        }
    };

    private SDKClient() {
        eventQueue = new EventQueue();
    }

    private void scheduleFlush() {
        // removeCallbacks comes first so that at most one flushTask is waiting on the handler. The
        // interval is read when the queued task runs, not when it is enqueued.
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(flushTask);
                    handler.postDelayed(flushTask, sdkState.getNetworkStorage().getFlushInterval());
                }
            }
        });
    }

    private void scheduleAliveMetric() {
        // Same pattern as scheduleFlush, using the alive interval and aliveTask.
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.removeCallbacks(aliveTask);
                    handler.postDelayed(aliveTask, sdkState.getNetworkStorage().getAliveInterval());
                }
            }
        });
    }

    /**
     * Builds the instance lazily and attaches its LifecycleTracker, which initListener later
     * registers with the Application.
     */
    public static SDKClient getInstance() {
        if (instance == null) {
            instance = new SDKClient();
            instance.lifecycleTracker = new LifecycleTracker();
        }
        return instance;
    }

    /**
     * If validation fails, the existing state is left as it is. Otherwise a new SdkState is built
     * and loaded, and then, depending on the tracking flag, configuration is loaded or the queue
     * is started at once.
     */
    public void initialize(Context context, String applicationKey, String secretKey) {
        InitValidator initValidator = new InitValidator();

        if (!initValidator.validate(context, applicationKey, secretKey, sdkState)) return;

        sdkState = new SdkState.SdkStateBuilder(context)
                .setApplicationKey(applicationKey)
                .setSecretKey(secretKey)
                .build();

        sdkState.load();
        handler = new Handler(Looper.getMainLooper());

        if (sdkState.isTrackingEnabled())
            ConfigLoader.load(context, initListener);
        else {
            eventQueue.start();
            CoreLog.i("ElteNix", "Tracking was disabled for this device");
        }
    }

    /**
     * Saves the SDK state before push services are initialized, and switchUser and endSession rely
     * on this to persist the old user's state.
     */
    synchronized void initPushServices() {
        sdkState.save();
        PushHandler.getInstance().initialize(sdkState.getContext());
    }

    /**
     * Returns quietly before initialize, and any exception from collection is printed and
     * swallowed.
     */
    public void obtainPushMetrics() {
        if (sdkState == null || sdkState.getContext() == null) return;
        try {
            PushMetricsCollector.collect(sdkState.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The two schedule calls only enqueue tasks, so they run after the storages have started the
     * session.
     */
    public void startSession() {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                scheduleAliveMetric();
                scheduleFlush();

                sdkState.getUsersStorages().startSession();
            }
        });
    }

    /**
     * After the session ends, state is saved and both timers are cancelled. The next startSession,
     * or any send, which reschedules the alive timer, starts them again.
     */
    public void endSession() {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                sdkState.getUsersStorages().endSession();
                initPushServices();

                if (handler != null) {
                    handler.removeCallbacks(aliveTask);
                    handler.removeCallbacks(flushTask);
                }
            }
        });
    }

    public void customEvent(final String eventName, final CustomEventParams params) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // A null name is dropped silently; params are passed on as given.
                if (eventName == null) return;
                addMetric(new CustomEvent(eventName, params));
            }
        });
    }

    public void startProgressionEvent(final String eventId, final ProgressionEventParams eventParams) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (eventId == null || eventParams == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                } else {
                    ProgressionEvent ev = new ProgressionEvent(eventId, eventParams, ProgressionStatus.Opened);
                    // Goes straight to UsersStorages, not through addMetric, so no fast-send or
                    // queue-limit check follows; the event waits for a later send.
                    sdkState.getUsersStorages().addMetric(ev);
                    CoreLog.i("ElteNix", "Progression event" + "  \'" + eventId + "\' is started");
                }
            }
        });
    }

    public void endProgressionEvent(final String eventId, final ProgressionEventParams eventParams) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                if (eventId == null || eventParams == null) {
                    CoreLog.i("ElteNix", "Event id and parameters can't be null");
                } else {
                    ProgressionEvent ev = new ProgressionEvent(eventId, eventParams, ProgressionStatus.Closing);
                    sdkState.getUsersStorages().addMetric(ev);
                }
            }
        });
    }

    public void levelUp(final int level, final HashMap<String, Integer> balance) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                CoreLog.i("ElteNix", "LevelUp: " + level);

                // With isNew set to true, the pending count goes up, so a level-up alone can reach
                // the events limit checked next.
                sdkState.getUsersStorages().setLevel(level, balance, true);

                sendIfQueueFull();
            }
        });
    }

    public void realPayment(final String transactionID, final float amount, final String currencyCode, final String itemName) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                if (transactionID == null || currencyCode == null || itemName == null) {
                    return;
                }
                UsersStorages usersStorages = sdkState.getUsersStorages();
                // Drops the payment when the storages are missing or the transaction id is
                // rejected.
                if (usersStorages == null || usersStorages.isTransactionRejected(transactionID)) {
                    CoreLog.i("ElteNix", "Transaction ID is duplicate or player has been marked as cheater");
                    return;
                }
                addMetric(new RealPaymentMetric(currencyCode, transactionID, amount, itemName));
            }
        });
    }

    public void inGamePurchase(final String itemName, final String itemType, final int itemPrice, final int amount, final String currencyName) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                if (itemName == null || itemType == null || currencyName == null) {
                    return;
                }
                UsersStorages usersStorages = sdkState.getUsersStorages();
                // The spent amount is recorded for the current level before the purchase metric is
                // queued.
                usersStorages.addSpent(usersStorages.getCurrentLevel(), amount, currencyName);

                InGamePurchaseMetric ev = new InGamePurchaseMetric(itemName, itemType, itemPrice, amount, currencyName);
                addMetric(ev);
            }
        });
    }

    /**
     * Makes one purchase per currency and charges itemPrice only on the first. For
     * {"gold":10,"gems":2} at price 50, one call carries price 50 and the other price 0. Which
     * currency is first depends on HashMap iteration order, and an empty map records nothing.
     */
    public void inGamePurchase(String itemName, String itemType, int itemPrice, HashMap<String, Integer> balance) {
        boolean firstPrice = true;
        for (Map.Entry<String, Integer> currency: balance.entrySet()){
            inGamePurchase(itemName, itemType, firstPrice ? itemPrice: 0, currency.getValue(), currency.getKey());
            firstPrice=false;
        }
    }

    public void currencyAccrual(final int accrualAmount, final String currencyName, final AccrualType accrualType) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                if (currencyName == null) return;

                NetworkStorage networkStorage = sdkState.getNetworkStorage();
                UsersStorages usersStorages = sdkState.getUsersStorages();

                // The throwaway CurrencyAccrualMetric is only used to ask whether accruals are
                // allowed. No metric is queued here, and only the bought or earned totals change.
                if (networkStorage != null && networkStorage.isMetricAllowed(new CurrencyAccrualMetric(0.0F, ""))) {
                    // Purchased goes to bought, and every other accrual type counts as earned.
                    if (accrualType == AccrualType.Purchased) {
                        usersStorages.addBought(usersStorages.getCurrentLevel(), accrualAmount, currencyName);
                    } else {
                        usersStorages.addEarned(usersStorages.getCurrentLevel(), accrualAmount, currencyName);
                    }
                    CoreLog.i("ElteNix", "Metric Add: Currency accrual");
                }
            }
        });
    }

    public void tutorialCompleted(final int stepNumber) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                UsersStorages usersStorages = sdkState.getUsersStorages();

                // Each step number is sent at most once per user and is marked only after its
                // metric has been enqueued.
                if (usersStorages.isTutorialStepSent(stepNumber)) {
                    CoreLog.i("ElteNix", "This tutorial step already sent. Skipped...");
                } else {
                    addMetric(new TutorialMetric(stepNumber));
                    usersStorages.markTutorialStepSent(stepNumber);
                }

            }
        });
    }

    public void socialNetworkPost(final SocialNetwork network, final String message) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                addMetric(new SocialPostMetric(network, message));
            }
        });
    }

    public void socialNetworkConnect(final SocialNetwork network) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                UsersStorages usersStorages = sdkState.getUsersStorages();

                SocialConnectMetric sNwConnectMetric = new SocialConnectMetric(network);
                // Added directly to UsersStorages, so no send check follows this metric.
                usersStorages.addMetric(sNwConnectMetric);
            }
        });
    }

    public void referrer(final HashMap<ReferralProperty, String> params) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                ReferralState referralState = sdkState.getUsersStorages().getReferralState();

                // Only the first referral per user is kept. The metric is stored in the referral
                // state at once, so later calls are logged and dropped even before it is sent.
                if (referralState.getReferralMetric() == null) {
                    ReferralMetric metric = new ReferralMetric(params);
                    addMetric(metric);
                    referralState.setReferralMetric(metric);
                } else {
                    CoreLog.i("ElteNix", "Referral data of the current user is already sent");
                }
            }
        });
    }

    public void sendBufferedEvents() {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                UsersStorages usersStorages = sdkState.getUsersStorages();

                // Skips the send when nothing is pending; sendQueuedEvents checks the count again.
                if (usersStorages != null && usersStorages.getEventsCount() > 0)
                    sendQueuedEvents();
            }
        });
    }

    public void replaceUserId(final String oldUserId, final String newUserId) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Rejects null or empty ids and a replacement by the same id.
                if (oldUserId == null || oldUserId.length() == 0
                        || newUserId == null || newUserId.length() == 0 || oldUserId.equals(newUserId)) {
                    CoreLog.i("ElteNix", "Parameters null or empty");
                    return;
                }

                // A new id equal to the current advertising id, compared without case, is ignored.
                if (DeviceUtils.CurrentAdId != null && newUserId.equalsIgnoreCase(DeviceUtils.CurrentAdId))
                    return;

                sdkState.getUsersStorages().replaceUserId(oldUserId, newUserId);
            }
        });
    }

    public People getActivePlayer() {
        return activePlayer;
    }

    public String getUserUdid() {
        // Returns "" instead of null before initialization completes.
        if (sdkState != null && sdkState.isInitialized()) {
            return sdkState.getUserUdid();
        }
        return "";
    }

    public String getUUID() {
        return UuidProvider.getUdid(sdkState.getContext());
    }

    public String getApplicationKey() {
        return (sdkState == null) ? null : sdkState.getApplicationKey();
    }

    public String getSecretKey() {
        return (sdkState == null) ? null : sdkState.getSecretKey();
    }

    public Context getContext() {
        return (sdkState == null) ? null : sdkState.getContext();
    }

    public UsersStorages getUsersStorages() {
        return (sdkState == null) ? null : sdkState.getUsersStorages();
    }

    public NetworkStorage getNetworkStorage() {
        // Returns a new default NetworkStorage before initialize instead of null, so callers such
        // as MetricsStorage get a value to check permissions against.
        return (sdkState == null) ? new NetworkStorage() : sdkState.getNetworkStorage();
    }

    /**
     * Expects initialize to have run, since sdkState is read without a null check.
     */
    public boolean isFirstLaunch() {
        UsersStorages usersStorages = sdkState.getUsersStorages();
        return usersStorages != null && usersStorages.isFirstLaunch();
    }

    public boolean isInitialized() {
        return sdkState != null && sdkState.isInitialized();
    }

    public void setCurrentLevel(final int level) {
        eventQueue.enqueue(new Runnable() {

            @Override
            public void run() {
                UsersStorages usersStorages = sdkState.getUsersStorages();

                usersStorages.setCurrentLevel(level);
            }
        });
    }

    public void setUserId(final String userId) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Null ids and ids equal to the advertising id, compared without case, never
                // switch the user.
                if (userId == null) return;

                if (DeviceUtils.CurrentAdId != null && userId.equalsIgnoreCase(DeviceUtils.CurrentAdId)) {
                    return;
                }

                switchUser(userId);
            }
        });
    }

    private void switchUser(String userId) {
        // The old user's session ends, and state is saved, right away inside the current task,
        // before the switch. startSession only enqueues its work, so it starts the new user's.
        UsersStorages usersStorages = sdkState.getUsersStorages();
        usersStorages.endSession();
        initPushServices();

        // The id changes only after the old session has ended and been saved, so that state stays
        // with the previous user.
        usersStorages.setUserId(userId);

        startSession();
    }

    public void addMetric(final Metric metric) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                sdkState.getUsersStorages().addMetric(metric);
                // Fast-send metrics are sent at once, and others only once the pending count
                // reaches the limit.
                if (metric.isFastSend())
                    sendQueuedEvents();
                else
                    sendIfQueueFull();
            }
        });
    }

    /**
     * Example: with a limit of 20, the 19th pending item sends nothing and the 20th triggers a
     * send.
     */
    private void sendIfQueueFull() {
        if (!sdkState.isInitialized()) return;
        int queueLimitSize = sdkState.getEventsLimit();
        if (sdkState.getUsersStorages().getEventsCount() >= queueLimitSize)
            sendQueuedEvents();
    }

    private void sendQueuedEvents() {
        if (!sdkState.isInitialized()) return;
        if (sdkState.getUsersStorages().getEventsCount() <= 0) return;

        // Rescheduling the alive timer on every send means the alive interval counts from the last
        // send.
        scheduleAliveMetric();
        sdkState.sendEvents();
    }

    public void addToEventQueue(Runnable r) {
        eventQueue.enqueue(r);
    }

    public void setTrackingAvailability(final boolean enabled) {
        eventQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                // Turning tracking on records a status metric and loads configuration again, and
                // initListener then runs once more and re-registers the lifecycle callbacks.
                if (enabled && !sdkState.isTrackingEnabled()) {
                    sdkState.setTrackingEnabled(true);
                    addTrackingStatus(true);
                    ConfigLoader.load(sdkState.getContext(), initListener);
                }
                // addTrackingStatus and sendBufferedEvents only enqueue work, so both run after
                // this task has already set tracking to off.
                if (!enabled && sdkState.isTrackingEnabled()) {
                    addTrackingStatus(false);
                    sendBufferedEvents();
                    sdkState.setTrackingEnabled(false);
                }
            }
        });
    }

    /**
     * Goes through addMetric, so the usual fast-send or queue-limit check applies to the status
     * metric.
     */
    private void addTrackingStatus(boolean enabled) {
        TrackingStatus metric = new TrackingStatus(enabled);
        addMetric(metric);
    }
}
