/*
 * Central push-notification state, kept as a lazily created singleton. Construction resolves the
 * SDK context, restores the PushStorage persisted under "PS", and, when Play services are present,
 * loads or requests a Firebase token. Data messages carrying a "_k" kind are recorded and handed
 * to PushDataTask. Opened notifications arrive through handleIntent or handleClick, are queued in
 * PushStorage, and are processed once each: the listener is told, the action runs, a click metric
 * is flushed and the push id is remembered. Messages opened before any listener exists wait in the
 * pending queues until setListener.
 */
package com.eltenix.push;

import android.content.Context;
import android.content.Intent;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.push.utils.PlayServicesChecker;
import com.eltenix.push.utils.PushDataTask;
import com.eltenix.push.utils.PushMetricsTracker;
import com.eltenix.push.utils.PushTokenStorage;
import com.eltenix.push.data.PushMessage;
import com.eltenix.push.data.metrics.PushClickMetric;
import com.eltenix.push.data.metrics.PushKindMetric;
import com.eltenix.push.data.metrics.PushTokenMetric;
import com.eltenix.push.logic.PushStorage;
import com.eltenix.push.logic.notification.ActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.LinkedList;
import java.util.Map;

public class PushHandler {
    private static PushHandler instance;
    /**
     * Holds a token for delivery to the listener; setListener clears it after delivery so it is
     * reported only once.
     */
    private String pushToken;

    private PushListener listener;

    private boolean registered;

    private PushStorage storage;

    /**
     * Icon ids set before storage exists are parked here. restoreState moves them into storage and
     * resets them to 0, so 0 means nothing is pending.
     */
    private int smallIcon;
    private int largeIcon;
    /**
     * Parallel queues: entry i of pendingButtons belongs to entry i of pendingMessages, so both
     * must always be added to and removed from together. A body tap queues a null button.
     */
    private LinkedList<PushMessage> pendingMessages = new LinkedList<>();
    private LinkedList<ActionButton> pendingButtons = new LinkedList<>();

    public static PushHandler getInstance() {
        if (instance == null) {
            instance = new PushHandler();
        }

        return instance;
    }

    private PushHandler() {
        initialize(resolveContext());
    }

    /**
     * Registers for push once per process, as soon as a context is known: at construction, or when
     * the SDK starts push services for a singleton made before init.
     */
    public void initialize(Context context) {
        if (context == null || registered) {
            return;
        }
        registered = true;

        if (PlayServicesChecker.checkPlayServices(context, listener)) {
            initRegistration(context);
        } else {
            CoreLog.d(CoreLog.TAG, "Play services not exist");
        }
    }

    public PushListener getListener() {
        return listener;
    }

    /**
     * A null listener is ignored, so an existing listener cannot be cleared this way. Messages are
     * queued at the front and taken from the back, so they reach the listener in the order they
     * were opened.
     */
    void setListener(PushListener listener) {
        if (listener == null) {
            return;
        }

        this.listener = listener;

        if (pushToken != null && pushToken.length() > 0) {
            this.listener.onRegisteredForPushNotifications(pushToken);
            pushToken = null;
        }

        // deliver pending messages to the new listener
        while (pendingMessages.size() > 0) {
            PushMessage message = pendingMessages.removeLast();
            ActionButton button = pendingButtons.removeLast();

            this.listener.onPushNotificationsReceived(message.getData());
            // Hidden messages only report their data; only visible ones also fire the opened
            // callback.
            if (!message.isHidden()) {
                listener.onPushNotificationOpened(message, button);
            }
        }
    }

    void onRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Loads storage, with any icons parked before init, for the notification shown below.
        if (storage == null) {
            restoreState(context);
        }

        // Messages without "_k" are ignored. A non-numeric value makes parseInt throw
        // NumberFormatException to the caller.
        if (data.containsKey("_k")) {
            int kind = Integer.parseInt(data.get("_k"));
            PushKindMetric receivedMetric = new PushKindMetric(kind);

            PushMetricsTracker.addMetric(context, receivedMetric);
            new PushDataTask().execute(context, data);
        }
    }

    void handleIntent(Intent intent) {
        Context context = resolveContext();
        if (context != null) {
            PushMessage message = (PushMessage) intent
                    .getSerializableExtra("com.eltenix.android.MESSAGE_BUNDLE");
            String buttonID = intent
                    .getStringExtra("com.eltenix.android.BUTTON_ID");
            // Removing the extras keeps a reused intent from opening the same message again.
            intent.removeExtra("com.eltenix.android.MESSAGE_BUNDLE");
            intent.removeExtra("com.eltenix.android.BUTTON_ID");

            if (message != null) {
                storage.pushMessage(message);
                storage.pushActionId(buttonID);
            }

            // Drains every stored notification, including clicks that handleClick queued while the
            // SDK was not yet initialized. resolveContext has already restored storage once a
            // context is found.
            while (storage.hasStoredNotifications()) {
                message = storage.popMessage();
                String actionId = storage.popActionId();
                processMessage(context, actionId, message);
            }
        }
    }

    /**
     * Before storage is loaded, the icon is parked in a field and applied later by restoreState.
     */
    void setSmallIcon(int icon) {
        if (storage != null) {
            storage.setSmallIcon(icon);
        } else {
            smallIcon = icon;
        }
    }

    void setLargeIcon(int icon) {
        if (storage != null) {
            storage.setLargeIcon(icon);
        } else {
            largeIcon = icon;
        }
    }

    public void notifyReceived(PushMessage message) {
        if (listener != null) {
            listener.onPushNotificationsReceived(message.getData());
        }
    }

    /**
     * Notifies the listener at once, then reloads storage from disk and queues the click. If the
     * SDK is initialized, the queued entry is processed immediately; otherwise it stays persisted
     * until handleIntent drains it. State is saved at the end in both cases.
     */
    public void handleClick(Context context, PushMessage message,
                            String actionId) {

        boolean needToProcess = SDKClient.getInstance().isInitialized();

        if (listener != null) {
            ActionButton button = findButton(message, actionId);

            listener.onPushNotificationOpened(message, button);
            // Marking the message performed stops processMessage from calling
            // onPushNotificationOpened a second time.
            message.perform();
        }

        // Replaces any in-memory storage with the persisted copy before queueing.
        restoreState(context);

        storage.pushMessage(message);
        storage.pushActionId(actionId);

        if (needToProcess) {
            actionId = storage.popActionId();
            message = storage.popMessage();
            processMessage(context, actionId, message);
        }

        saveState(context);
    }

    /**
     * Deduplicates by system id: a push whose id is already stored is skipped unless it came from
     * the API source. Otherwise the listener is told (or the message is queued when no listener is
     * set), a visible message runs its action, a click metric is sent and the id is recorded.
     * Storage is saved on every path once a context exists.
     */
    private void processMessage(Context context, String actionId, PushMessage message) {
        if (context == null) {
            return;
        }

        if (storage == null) {
            storage = IOUtils.loadStorage(context, PushStorage.class, "PS", false);
        }

        int pushId = message.getSystemId();
        ActionButton button = findButton(message, actionId);

        if (storage.isPushIdExist(pushId) && !message.isApiSource()) {
            CoreLog.i(CoreLog.TAG, "You have already clicked on this push. Skipped...");
        } else {
            if (!message.isPerformed()) {
                if (listener != null) {
                    if (!message.isHidden()) {
                        listener.onPushNotificationOpened(message, button);
                        message.perform();
                    }
                } else {
                    // With no listener, the message waits for setListener, but the action and
                    // metric below still run now.
                    pendingMessages.addFirst(message);
                    pendingButtons.addFirst(button);
                }
            }

            if (!message.isHidden()) {
                PushActionHandler actionHandler = new PushActionHandler(context);
                actionHandler.handle(message, button);
            }
            trackPushOpened(context, pushId, actionId);
            storage.addPushId(pushId);
        }
        IOUtils.saveStorage(context, storage, "PS", false);
    }

    /**
     * Returns null when actionId is null or matches no button id, which callers treat as a body
     * tap.
     */
    private ActionButton findButton(PushMessage message, String actionId) {
        if (actionId != null) {
            for (ActionButton button : message.getActions()) {
                if (button.getId().equals(actionId)) {
                    return button;
                }
            }
        }
        return null;
    }

    public PushStorage getStorage() {
        return storage;
    }

    public void setPushToken(String token) {
        pushToken = token;
    }

    public void saveState(Context context) {
        IOUtils.saveStorage(context, storage, "PS", false);
    }

    /**
     * Loads the persisted storage and applies any icons parked while storage was absent.
     */
    private void restoreState(Context context) {
        storage = IOUtils.loadStorage(context, PushStorage.class,
                "PS", false);
        // When the loaded storage is non-null, setSmallIcon forwards the parked id to it. The
        // field is cleared either way.
        if (smallIcon != 0) {
            setSmallIcon(smallIcon);
            smallIcon = 0;
        }
        if (largeIcon != 0) {
            setLargeIcon(largeIcon);
            largeIcon = 0;
        }
    }

    /**
     * Returns the SDK's context, or null if the SDK call throws. Storage is restored the first
     * time a context is available.
     */
    private Context resolveContext() {
        Context context;
        try {
            context = SDKClient.getInstance().getContext();
            if (context != null && storage == null) {
                restoreState(context);
            }

            return context;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Flushes straight after adding, so the click metric is sent now instead of staying buffered.
     */
    private void trackPushOpened(Context context, int pushId, String actionId) {
        PushClickMetric openedMetric = new PushClickMetric(pushId, actionId);

        PushMetricsTracker.addMetric(context, openedMetric);
        PushMetricsTracker.flush(context);
    }

    /**
     * A stored token is reported as a metric at once; an empty one starts a fresh Firebase
     * request.
     */
    private void initRegistration(Context context) {
        pushToken = PushTokenStorage.loadToken(context);

        if (pushToken.isEmpty()) {
            requestToken(context);
        } else {
            PushTokenMetric pushMetric = new PushTokenMetric(pushToken);
            PushMetricsTracker.addMetric(context, pushMetric);
            SDKClient.getInstance().sendBufferedEvents();
            // A listener set before registration hears the stored token now.
            setListener(listener);
        }
    }

    /**
     * Catches Error as well as Exception, so a missing or incompatible Firebase library is
     * reported to the listener as a failure instead of propagating out of construction.
     */
    private void requestToken(Context context) {
        String receivedPushToken;
        try {
            receivedPushToken = FirebaseInstanceId.getInstance().getToken();

            if (receivedPushToken != null) {
                onTokenReceived(context, receivedPushToken);
            }
            if (listener != null) {
                listener.onRegisteredForPushNotifications(pushToken);
            }
        } catch (Exception ex) {
            CoreLog.e(CoreLog.TAG, ex.getMessage());
            if (listener != null) {
                listener.onFailedToRegisteredForPushNotifications(ex.getMessage());
            }
        } catch (Error error) {
            CoreLog.e(CoreLog.TAG, error.getMessage());
            if (listener != null) {
                listener.onFailedToRegisteredForPushNotifications(error.getMessage());
            }
        }
    }

    /**
     * Persists the new token, queues a token metric and asks the SDK to send buffered events.
     */
    private void onTokenReceived(Context context, String token) {
        setPushToken(token);
        PushTokenStorage.saveToken(context, token);
        PushMetricsTracker.addMetric(context, new PushTokenMetric(token));
        SDKClient.getInstance().sendBufferedEvents();
    }
}
