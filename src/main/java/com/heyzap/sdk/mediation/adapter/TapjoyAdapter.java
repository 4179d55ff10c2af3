/*
 * Connects the Tapjoy SDK to the mediation framework's fetch-then-show flow for rewarded and
 * interstitial ads. onInit reads an SDK key and two placement names from configuration and trims
 * the enabled ad units to those that have a placement name. onStart connects asynchronously, and
 * ConnectionListener settles adapterStarted when connect reports back. Each fetch builds a new
 * placement with its own listener, which settles the fetch future with a failure or with a
 * TapjoyCachedAd sharing that listener's AdDisplay. Showing that ad then routes display, reward,
 * close and impression signals from the listener callbacks into the same AdDisplay.
 */
package com.heyzap.sdk.mediation.adapter;

import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.Constants;
import com.heyzap.internal.Logger;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.MediationResult;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.request.MediationRequest;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class TapjoyAdapter extends FetchBackedNetworkAdapter {

    private String incentivizedPlacementName;
    private String interstitialPlacementName;
    private String sdkKey;
    /**
     * Created lazily by isSupportingGdpr; null means the version comparison has not run yet.
     */
    private AtomicBoolean isVersionSupportingGdpr;

    private final String CONFIG_SDK_KEY = "sdk_key";
    private final String CONFIG_INCENTIVIZED_KEY = "incentivized_placement_name";
    private final String CONFIG_INTERSTITIAL_KEY = "interstitial_placement_name";
    /**
     * Set on every placement before content is requested.
     */
    private final String MEDIATION_NAME = "heyzap";
    /**
     * Starts with both units; onInit removes any unit whose placement name is missing, and
     * getConfiguredAdUnitCapabilities returns this very set.
     */
    private final EnumSet<Constants.AdUnit> enabledAdUnits = EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);

    /**
     * Nothing is returned here: the future is settled later by the listener's callbacks once
     * Tapjoy answers the request.
     */
    private void loadIncentivized(final SettableFuture<DisplayableFetchResult> fetchResultFuture) {
        TJPlacementListener placementListener = new IncentivizedPlacementListener(fetchResultFuture);
        TJPlacement placement = Tapjoy.getPlacement(incentivizedPlacementName, placementListener);
        placement.setMediationName(MEDIATION_NAME);
        placement.requestContent();
    }

    /**
     * Same flow as loadIncentivized, but with a listener that has no video or reward hooks.
     */
    private void loadInterstitial(final SettableFuture<DisplayableFetchResult> fetchResultFuture) {
        TJPlacementListener placementListener = new InterstitialPlacementListener(fetchResultFuture);
        TJPlacement placement = Tapjoy.getPlacement(interstitialPlacementName, placementListener);
        placement.setMediationName(MEDIATION_NAME);
        placement.requestContent();
    }

    /**
     * Returns an already settled failure when Tapjoy is not connected or the creative type is
     * unsupported; otherwise the future stays pending until a placement listener sets it.
     */
    @Override
    protected SettableFuture<DisplayableFetchResult> fetch(FetchOptions options) {
        SettableFuture<DisplayableFetchResult> fetchResultFuture = SettableFuture.create();

        if (!Tapjoy.isConnected()) {
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return fetchResultFuture;
        }

        switch (options.getCreativeType()) {
            // STATIC creatives are served from the interstitial placement.
            case STATIC:
                loadInterstitial(fetchResultFuture);
                break;
            case INCENTIVIZED:
                loadIncentivized(fetchResultFuture);
                break;
            default:
                fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.CONFIGURATION_ERROR, "Unsupported Creative Type")));
        }

        return fetchResultFuture;
    }

    @Override
    public List<String> getActivities() {

        return Arrays.asList(
                "com.tapjoy.TJAdUnitActivity",
                "com.tapjoy.mraid.view.ActionHandler",
                "com.tapjoy.mraid.view.Browser",
                "com.tapjoy.TJContentActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdUnit> getAdUnitsForCreativeType(Constants.CreativeType creativeType) {
        // Mirrors the switch in fetch: any creative type other than STATIC or INCENTIVIZED maps to
        // an empty set.
        switch (creativeType) {
            case STATIC:
                return EnumSet.of(Constants.AdUnit.INTERSTITIAL);
            case INCENTIVIZED:
                return EnumSet.of(Constants.AdUnit.INCENTIVIZED);
            default:
                return EnumSet.noneOf(Constants.AdUnit.class);
        }
    }

    /**
     * Both units regardless of configuration, unlike getConfiguredAdUnitCapabilities, which
     * reflects what onInit kept.
     */
    @Override
    public EnumSet<Constants.AdUnit> getAllAdUnitCapabilities() {
        return EnumSet.of(Constants.AdUnit.INCENTIVIZED, Constants.AdUnit.INTERSTITIAL);
    }

    @Override
    public String getCanonicalName() {
        return "tapjoy";
    }

    @Override
    public EnumSet<Constants.AdUnit> getConfiguredAdUnitCapabilities() {
        return enabledAdUnits;
    }

    @Override
    public String getMarketingName() {
        return "Tapjoy";
    }

    @Override
    public String getMarketingVersion() {
        return Tapjoy.getVersion();
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.INTERNET"
        );
    }

    /**
     * Returning true pairs with ConnectionListener, which completes adapterStarted only after
     * Tapjoy.connect reports success or failure.
     */
    @Override
    protected boolean isAdapterStartAsync() {
        return true;
    }

    @Override
    public Boolean isOnBoard() {
        // Reports whether the Tapjoy SDK class is present at runtime.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    /**
     * The first call compares the SDK version with 11.12.2 and caches the answer; for example
     * 11.12.2 or 12.0.0 gives true and 11.11.0 gives false.
     */
    public boolean isSupportingGdpr() {
        if (isVersionSupportingGdpr == null) {
            isVersionSupportingGdpr = new AtomicBoolean(false);

            isVersionSupportingGdpr.set(Utils.isSemVersionEqualOrGreaterThan(getMarketingVersion(), "11.12.2"));
        }
        return isVersionSupportingGdpr.get();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Checks run in order, activity, then SDK key, then placement names, so the first missing item
     * decides which ConfigurationError is thrown.
     */
    @Override
    protected void onInit() throws NetworkAdapter.ConfigurationError {
        if (getContextRef().getActivity() == null) {
            throw new NetworkAdapter.ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Tapjoy.");
        }

        this.sdkKey = getConfiguration().getValue(CONFIG_SDK_KEY);
        if (this.sdkKey == null || this.sdkKey.equals("")) {
            throw new NetworkAdapter.ConfigurationError("No SDK Key for Tapjoy");
        }

        // Either placement name may be absent: with only an interstitial name, enabledAdUnits ends
        // as just INTERSTITIAL.
        this.incentivizedPlacementName = getConfiguration().getValue(CONFIG_INCENTIVIZED_KEY);
        this.interstitialPlacementName = getConfiguration().getValue(CONFIG_INTERSTITIAL_KEY);

        if (this.incentivizedPlacementName == null || this.incentivizedPlacementName.equals("")) {
            this.enabledAdUnits.remove(Constants.AdUnit.INCENTIVIZED);
        }
        if (this.interstitialPlacementName == null || this.interstitialPlacementName.equals("")) {
            this.enabledAdUnits.remove(Constants.AdUnit.INTERSTITIAL);
        }

        // Reached with an empty set only when both placement names are null or empty.
        if (this.enabledAdUnits.size() == 0) {
            throw new NetworkAdapter.ConfigurationError("No Tapjoy Ad Units Configured!");
        }
    }

    /**
     * Relies on onInit having stored sdkKey; connects with no flags using the activity's
     * application context.
     */
    @Override
    protected void onStart() {
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        Tapjoy.connect(getContextRef().getActivity().getApplicationContext(), this.sdkKey, connectFlags, new ConnectionListener());
    }


    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", getMarketingVersion(), gdprConsent));

        if (isSupportingGdpr()) {
            // A value of -1 is never forwarded; any other value is passed as its decimal string,
            // so 1 becomes "1".
            if (gdprConsent != -1) {
                Tapjoy.setUserConsent(Integer.toString(gdprConsent));
            }
        } else {
            Logger.warn(String.format(Locale.ENGLISH, "This version of TapJoy SDK - v%s - is not supporting GDPR yet.\nPlease update to 11.12.2+", getMarketingVersion()));
        }
    }

    /**
     * Completes the asynchronous start begun in onStart.
     */
    private class ConnectionListener implements TJConnectListener {
        @Override
        public void onConnectFailure() {
            // A failed connect completes adapterStarted with an exception.
            adapterStarted.setException(new Exception("Tapjoy SDK connection failed."));
        }

        @Override
        public void onConnectSuccess() {
            onCallbackEvent("initialized");

            // Tapjoy gets the current activity, and the listener registered below re-sends it on
            // the UI executor each time the context's activity changes.
            Tapjoy.setActivity(getContextRef().getActivity());
            adapterStarted.set(FetchResult.SUCCESS);

            getContextRef().addActivityUpdateListener(new Runnable() {
                @Override
                public void run() {
                    Tapjoy.setActivity(getContextRef().getActivity());
                }
            }, uiThreadExecutorService);
        }
    }

    /**
     * Holds a loaded placement together with the AdDisplay owned by the listener that loaded it,
     * so callbacks from that listener reach whoever receives the AdDisplay returned by show.
     */
    private class TapjoyCachedAd implements CachedAd {

        private final TJPlacement tjPlacement;
        private final AdDisplay adDisplay;

        TapjoyCachedAd(TJPlacement tjPlacement, AdDisplay adDisplay) {
            this.tjPlacement = tjPlacement;
            this.adDisplay = adDisplay;
        }

        /**
         * Expiry is not reported; the listener is ignored.
         */
        @Override
        public void setExpiryListener(ExpiryListener listener) {

        }

        /**
         * Posts showContent to the UI executor and returns adDisplay at once; if content is no
         * longer available, nothing is shown and this method sends no event.
         */
        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions options) {
            uiThreadExecutorService.submit(new Runnable() {
                @Override
                public void run() {

                    if (TapjoyCachedAd.this.tjPlacement != null && TapjoyCachedAd.this.tjPlacement.isContentAvailable()){
                        TapjoyCachedAd.this.tjPlacement.showContent();
                    }
                }
            });

            return adDisplay;
        }
    }

    /**
     * One instance per incentivized fetch; while its content is showing it is also Tapjoy's global
     * video listener.
     */
    private class IncentivizedPlacementListener implements TJPlacementListener, TJVideoListener {
        private final AdDisplay adDisplay = new AdDisplay(false);
        /**
         * Set by onVideoComplete during playback, read and reset to false in onContentDismiss.
         */
        private boolean shouldRewardUser = false;
        private final SettableFuture<DisplayableFetchResult> fetchResultFuture;

        private IncentivizedPlacementListener(SettableFuture<DisplayableFetchResult> fetchResultFuture) {
            this.fetchResultFuture = fetchResultFuture;
        }

        /**
         * The global video listener is cleared first, then the incentive result, close and
         * impression are reported in that order; a completed video yields
         * "incentivized_result_complete" and true, an early dismiss yields
         * "incentivized_result_incomplete" and false.
         */
        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            Tapjoy.setVideoListener(null);

            onCallbackEvent(shouldRewardUser ? "incentivized_result_complete" : "incentivized_result_incomplete");
            adDisplay.incentiveListener.set(shouldRewardUser);
            shouldRewardUser = false;
            onCallbackEvent("dismiss");
            adDisplay.closeListener.set(true);

            adDisplay.impressionRegisteredListener.set(true);
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            // Content is cached and ready, so the fetch succeeds with a displayable ad.
            onCallbackEvent("available");

            fetchResultFuture.set(new DisplayableFetchResult(new TapjoyCachedAd(tjPlacement, adDisplay)));
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            // Registering here means onVideoComplete reaches this instance only for the placement
            // currently on screen; onContentDismiss removes it.
            Tapjoy.setVideoListener(this);
            onCallbackEvent("show");

            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // The Tapjoy error message becomes the failure text with reason UNKNOWN.
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, tjError.message)));
        }

        /**
         * A successful request with content leaves the future pending for onContentReady; without
         * content it fails as NO_FILL.
         */
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            if (!tjPlacement.isContentAvailable()){
                fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));
            }

        }

        @Override public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {}

        @Override
        public void onVideoComplete() {
            // Marks the view as earning a reward, reported when the content is dismissed.
            shouldRewardUser = true;
        }

        @Override
        public void onVideoError(int i) {
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, "Video error")));
        }

        @Override
        public void onVideoStart() {}

    }

    /**
     * Same fetch and display flow as the incentivized listener, without reward tracking or a video
     * listener.
     */
    private class InterstitialPlacementListener implements TJPlacementListener {
        private final AdDisplay adDisplay = new AdDisplay(false);
        private final SettableFuture<DisplayableFetchResult> fetchResultFuture;

        private InterstitialPlacementListener(final SettableFuture<DisplayableFetchResult> fetchResultFuture) {
            this.fetchResultFuture = fetchResultFuture;
        }


        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            // Content present means onContentReady settles the future instead.
            if (!tjPlacement.isContentAvailable()){
                fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.NO_FILL, "No content available")));
            }
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            fetchResultFuture.set(new DisplayableFetchResult(new FetchFailure(Constants.FetchFailureReason.UNKNOWN, tjError.message)));
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            onCallbackEvent("available");

            fetchResultFuture.set(new DisplayableFetchResult(new TapjoyCachedAd(tjPlacement, adDisplay)));
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            onCallbackEvent("show");
            adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        /**
         * Close is signalled before the impression, matching the incentivized listener's order.
         */
        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            onCallbackEvent("dismiss");
            adDisplay.closeListener.set(true);

            adDisplay.impressionRegisteredListener.set(true);

        }

        @Override public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {}

        @Override public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {}
    }

}
