/*
 * Static facade for the SDK: every public method fetches the SDKClient singleton and forwards its
 * arguments, so state, validation and sending all happen there. The class holds no fields of its
 * own. init hands the context and keys to that singleton, and what later calls do when init has
 * not run is decided by SDKClient. Most calls pass their arguments through unchanged, but a few
 * reorder them or fill in null for an omitted parameter.
 */
package com.eltenix.core;

import android.content.Context;

import com.eltenix.core.data.consts.AccrualType;
import com.eltenix.core.data.consts.ReferralProperty;
import com.eltenix.core.data.consts.SocialNetwork;
import com.eltenix.core.data.metrics.aggregated.events.CustomEventParams;
import com.eltenix.core.data.metrics.aggregated.progression.params.ProgressionEventParams;
import com.eltenix.core.identity.Odin1Id;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.logic.people.People;
import com.eltenix.core.utils.log.CoreLog;
import com.eltenix.core.utils.log.LogLevel;

import java.util.HashMap;

public final class ElteNix {

    /**
     * Initializes the SDK.
     *
     * @param context   - Application context or Activity context
     * @param appKey    - application key
     * @param appSecret - application secret
     */
    public static void init(Context context, String appKey, String appSecret) {
        // Passes the context and keys straight on; nothing here checks them for null or empty
        // values.
        SDKClient.getInstance().initialize(context, appKey, appSecret);
    }

    /**
     * Set SDK log level
     *
     * @param logLevel - log level
     */
    public static void setLogLevel(LogLevel logLevel) {
        // Goes to CoreLog directly and never touches the SDKClient singleton.
        CoreLog.setLogLevel(logLevel);
    }

    /**
     * Send all buffered events
     */
    public static void sendBufferedEvents() {
        // The singleton does the flushing; this call only triggers it.
        SDKClient.getInstance().sendBufferedEvents();
    }

    /**
     * Records a custom event without parameters.
     *
     * @param eventName - Custom event name
     */
    public static void customEvent(String eventName) {
        // Null stands for no parameters, so this is the same call as customEvent with a null
        // params object.
        SDKClient.getInstance().customEvent(eventName, null);
    }

    /**
     * Starts a progression event.
     *
     * @param eventName - Name of Progression Event
     * @param params    - Params of Progression Event.
     */
    public static void startProgressionEvent(String eventName, ProgressionEventParams params) {
        // Start and end take the same name and params types, so a caller can pass the same name to
        // both.
        SDKClient.getInstance().startProgressionEvent(eventName, params);
    }

    /**
     * Ends a progression event.
     *
     * @param eventName - Name of Progression Event
     * @param params    - Params of Progression Event.
     */
    public static void endProgressionEvent(String eventName, ProgressionEventParams params) {
        SDKClient.getInstance().endProgressionEvent(eventName, params);
    }

    /**
     * Records a custom event with parameters.
     *
     * @param eventName   - Custom event name
     * @param eventParams - Custom event params
     */
    public static void customEvent(String eventName, CustomEventParams eventParams) {
        SDKClient.getInstance().customEvent(eventName, eventParams);
    }

    /**
     * Event to fix the purchase of in-game items.
     */
    public static void inAppPurchase(String productName, String productId, int priceCoin, int amount, String currency) {
        // The public name is inAppPurchase, but the call lands on inGamePurchase, with priceCoin,
        // amount and currency passed in the same order.
        SDKClient.getInstance().inGamePurchase(productName, productId, priceCoin, amount, currency);
    }

    /**
     * Event to fix the purchase of in-game items with the contents of the purchase.
     *
     * @param items - dictionary of the contents of the purchase (HashMap<String, Integer>)
     */
    public static void inAppPurchase(String productName, String productId, int price, HashMap<String, Integer> items) {
        // Overload that carries an item-to-count map in place of amount and currency.
        SDKClient.getInstance().inGamePurchase(productName, productId, price, items);
    }

    /**
     * Event for monitoring currency accrual.
     *
     * @param currency     - Currency name
     * @param amount       - Amount of Accrual
     * @param currencyType - Type of accrual (AccrualType)
     */
    public static void currencyAccrual(String currency, int amount, AccrualType currencyType) {
        // Argument order flips here: the public signature takes currency then amount, while
        // SDKClient takes amount then currency, so editing either side needs care.
        SDKClient.getInstance().currencyAccrual(amount, currency, currencyType);
    }

    /**
     * Records a completed tutorial step.
     *
     * @param step - tutorial step (int)
     */
    public static void tutorialCompleted(int step) {
        SDKClient.getInstance().tutorialCompleted(step);
    }

    /**
     * User level change event
     *
     * @param level level ID
     */
    public static void levelUp(int level) {
        // A null reward map marks a level change without rewards; it takes the same path as the
        // two-argument overload.
        SDKClient.getInstance().levelUp(level, null);
    }


    /**
     * User level change event with a reward dictionary
     *
     * @param level level ID
     * @param dict  levelUp task reward
     */
    public static void levelUp(int level, HashMap<String, Integer> dict) {
        SDKClient.getInstance().levelUp(level, dict);
    }

    /**
     * Sets the current user level.
     *
     * @param level - Current level
     */
    public static void setCurrentLevel(int level) {
        SDKClient.getInstance().setCurrentLevel(level);
    }

    /**
     * Records a real payment.
     *
     * @param productId    - product identifier
     * @param realPayment  - product amount that has been paid
     * @param currencyCode - the abbreviation of the currency that has been spent
     * @param receipt      - product receipt
     */
    public static void realPayment(String productId, float realPayment, String currencyCode, String receipt) {
        // The paid amount is a float, so a fractional price such as 4.99 passes through unrounded.
        SDKClient.getInstance().realPayment(productId, realPayment, currencyCode, receipt);
    }

    /**
     * Records a connection to a social network
     *
     * @param network - social network
     */
    public static void socialNetworkConnect(SocialNetwork network) {
        SDKClient.getInstance().socialNetworkConnect(network);
    }

    /**
     * The event sharing the message in the social network
     *
     * @param network - social network
     * @param message - message
     */
    public static void socialNetworkPost(SocialNetwork network, String message) {
        SDKClient.getInstance().socialNetworkPost(network, message);
    }

    /**
     * Records referral parameters
     *
     * @param parameters - referral labels (ReferralProperty.RFReferral/RFSource/RFMedium/RFContent/RFCampaign/RFTerm
     *                   or ReferralProperty.Custom) and their values
     */
    public static void referrer(HashMap<ReferralProperty, String> parameters) {
        // ReferralProperty compares by name, so a Custom key named publisher and RFSource land on
        // the same map entry before this call.
        SDKClient.getInstance().referrer(parameters);
    }

    /**
     * used to associate a unique identifier of the user to the specific users acting of the application.
     *
     * @param userId - key associated with the user
     */
    public static void setUserId(String userId) {
        SDKClient.getInstance().setUserId(userId);
    }

    /**
     * @return - a unique identifier of the user
     */
    public static String getUserId() {
        // The value comes from getUserUdid on the singleton, not from a getter named for the user
        // id.
        return SDKClient.getInstance().getUserUdid();
    }

    /**
     * Associate all data that are associated with oldUserId with the newUserId
     *
     * @param oldUserId
     * @param newUserId
     */
    public static void replaceUserId(String oldUserId, String newUserId) {
        // Both ids go on unchanged; this layer checks neither for null nor for being equal.
        SDKClient.getInstance().replaceUserId(oldUserId, newUserId);
    }

    /**
     * True = include
     * False = turn off
     *
     * @param available - true if you want to enable tracking, otherwise - false
     */
    public static void setTrackingAvailability(boolean available) {
        // The flag goes to the singleton unchanged.
        SDKClient.getInstance().setTrackingAvailability(available);
    }

    /**
     * @return the active {@link People}
     */
    public static People getActivePlayer() {
        // Hands back whatever People object the singleton returns.
        return SDKClient.getInstance().getActivePlayer();
    }

    public static String getOdin1() {
        // Passes the context stored in the singleton to Odin1Id, so the result depends on that
        // stored context.
        return Odin1Id.getOdin1(SDKClient.getInstance().getContext());
    }

    public static String getUUID() {
        // Returns the singleton's UUID string.
        return SDKClient.getInstance().getUUID();
    }

    /**
     * @return version of SDK
     */
    public static String getSdkVersion() {
        // Fixed string, also copied into every SdkInfoParams as sdkVersion.
        return "1.13.9";
    }
}
