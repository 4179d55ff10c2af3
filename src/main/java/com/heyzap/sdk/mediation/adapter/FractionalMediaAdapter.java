/*
 * Adapts an ad SDK to a fetch-backed mediation network. onInit reads zone ids from configuration
 * and trims the enabled ad units, then onStart initializes the SDK on the UI thread, and its
 * initialization listener completes adapterStarted. fetch posts a zone request on the UI thread
 * with a listener that settles the returned future on load or failure. A loaded ad is wrapped as a
 * cached ad that shares the listener's AdDisplay, so later SDK callbacks (expand, click, collapse)
 * drive that display's events once show has been called.
 */
package com.heyzap.sdk.mediation.adapter;

import android.os.Build;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdRequestListener;
import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.InitializationListener;
import com.fractionalmedia.sdk.RewardedAdRequestListener;
import com.heyzap.common.concurrency.SettableFuture;
import com.heyzap.common.lifecycle.AdDisplay;
import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.common.lifecycle.DisplayResult;
import com.heyzap.common.lifecycle.FetchFailure;
import com.heyzap.common.lifecycle.FetchOptions;
import com.heyzap.common.lifecycle.FetchResult;
import com.heyzap.internal.Constants.AdUnit;
import com.heyzap.internal.Constants.CreativeType;
import com.heyzap.internal.Constants.FetchFailureReason;
import com.heyzap.internal.Utils;
import com.heyzap.mediation.MediationResult;
import com.heyzap.mediation.abstr.FetchBackedNetworkAdapter;
import com.heyzap.mediation.abstr.NetworkAdapter;
import com.heyzap.mediation.request.MediationRequest;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public class FractionalMediaAdapter extends FetchBackedNetworkAdapter {

	/**
	 * Pairs a loaded SDK request with the AdDisplay created by the listener that loaded it, so the
	 * object returned from show is the same one the callbacks later complete.
	 */
	private class FractionalMediaCachedAd implements FetchBackedNetworkAdapter.CachedAd {
		private final AdRequest ad;
		private final AdDisplay adDisplay;

		FractionalMediaCachedAd(AdRequest ad, AdDisplay adDisplay) {
			this.ad = ad;
			this.adDisplay = adDisplay;
		}

		@Override
		public void setExpiryListener(FetchBackedNetworkAdapter.CachedAd.ExpiryListener listener) {}

		@Override
		public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions opts) {
			uiThreadExecutorService.submit(new Runnable() {
				@Override
				public void run() {
					if (ad.isReadyToShow()) {
						ad.Show();
					}
				}
			});

			return adDisplay;
		}
	}

	/**
	 * Rewarded-ad listener: settles the fetch future on load or failure, then translates display
	 * callbacks into AdDisplay events and the incentive result.
	 */
	private class IncentivizedAdRequestListener implements RewardedAdRequestListener {
		private final AdDisplay adDisplay = new AdDisplay(false);
		/**
		 * Set to true by shouldRewardUser, then read and cleared in OnCollapsed.
		 */
		private boolean shouldRewardUser = false;
		private final SettableFuture<DisplayableFetchResult> fetchResultFuture;

		private IncentivizedAdRequestListener(SettableFuture<DisplayableFetchResult> fetchResultFuture) {
			this.fetchResultFuture = fetchResultFuture;
			// Rewarded displays use a refetch delay of 90, while interstitials use 60.
			this.adDisplay.setRefetchDelay(90);
		}

		@Override
		public void OnClicked(AdRequest ad) {
			onCallbackEvent("click");
			this.adDisplay.clickEventStream.sendEvent(true);
		}

		@Override
		public void OnCollapsed(AdRequest ad) {
			// The incentive result is reported before the dismiss. For example, after
			// shouldRewardUser and then a collapse, this logs the complete result and sets the
			// incentive listener to true. Clearing the flag means a later collapse without a new
			// reward reports incomplete.
			onCallbackEvent(shouldRewardUser ? "incentivized_result_complete" : "incentivized_result_incomplete");
			this.adDisplay.incentiveListener.set(shouldRewardUser);
			shouldRewardUser = false;

			onCallbackEvent("dismiss");
			this.adDisplay.closeListener.set(true);
			this.adDisplay.impressionRegisteredListener.set(true);
		}

		@Override
		public void OnExpanded(AdRequest ad) {
			onCallbackEvent("show");
			this.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void OnFailed(AdRequest ad, AdZoneError error) {
			// The failure is mapped by getFetchFailure, so a no-fill or credential code reaches
			// the fetch caller as its own reason.
			this.fetchResultFuture.set(new DisplayableFetchResult(getFetchFailure(error)));
		}

		@Override
		public void OnLoaded(AdRequest ad) {
			onCallbackEvent("available");
			// The cached ad shares this listener's adDisplay, which links later expand, click and
			// collapse callbacks to whatever show returned.
			this.fetchResultFuture.set(new DisplayableFetchResult(new FractionalMediaCachedAd(ad, this.adDisplay)));
		}

		public void shouldRewardUser() {
			shouldRewardUser = true;
		}
	}

	/**
	 * Interstitial listener: same fetch and display handling as the rewarded one, without the
	 * incentive result.
	 */
	private class InterstitialAdRequestListener implements AdRequestListener {
		private final AdDisplay adDisplay = new AdDisplay(false);
		private final SettableFuture<DisplayableFetchResult> fetchResultFuture;

		private InterstitialAdRequestListener(SettableFuture<DisplayableFetchResult> fetchResultFuture) {
			this.fetchResultFuture = fetchResultFuture;
			this.adDisplay.setRefetchDelay(60);
		}

		@Override
		public void OnClicked(AdRequest ad) {
			onCallbackEvent("click");
			adDisplay.clickEventStream.sendEvent(true);
		}

		@Override
		public void OnCollapsed(AdRequest ad) {
			onCallbackEvent("dismiss");
			adDisplay.closeListener.set(true);
			adDisplay.impressionRegisteredListener.set(true);
		}

		@Override
		public void OnExpanded(AdRequest ad) {
			onCallbackEvent("show");
			adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
		}

		@Override
		public void OnFailed(AdRequest ad, AdZoneError error) {
			fetchResultFuture.set(new DisplayableFetchResult(getFetchFailure(error)));
		}

		@Override
		public void OnLoaded(AdRequest ad) {
			onCallbackEvent("available");
			fetchResultFuture.set(new DisplayableFetchResult(new FractionalMediaCachedAd(ad, this.adDisplay)));
		}
	}

	/**
	 * Completes adapterStarted, with an exception carrying the error's text on failure or SUCCESS
	 * on success.
	 */
	private class FractionalMediaInitializationListener implements InitializationListener {
		@Override
		public void onFailure(AdZoneError error) {
			adapterStarted.setException(new Exception(error.toString()));
		}

		@Override
		public void onSuccess() {
			onCallbackEvent("initialized");
			adapterStarted.set(FetchResult.SUCCESS);
		}
	}

	// Maps Fractional Media error codes to fetch failure reasons
	private FetchFailure getFetchFailure(AdZoneError error) {
		if (error.equals(AdZoneError.E_30401)) {
			return new FetchFailure(FetchFailureReason.NO_FILL, error.toString());
		}

		if (error.equals(AdZoneError.E_30400)) {
			return new FetchFailure(FetchFailureReason.BAD_CREDENTIALS, error.toString());
		}

		if (error.equals(AdZoneError.E_30600)) {
			return new FetchFailure(FetchFailureReason.NETWORK_ERROR, error.toString());
		}

		// Any code other than the three matched above falls through to UNKNOWN. In every case the
		// error's text is kept as the message.
		return new FetchFailure(FetchFailureReason.UNKNOWN, error.toString());
	}

	/**
	 * Both ids are set by onInit from configuration. A null id means that unit is not configured,
	 * and fetch passes the id to the SDK as it is.
	 */
	private String incentivizedZoneId;
	private String interstitialZoneId;

	/**
	 * Starts with both units enabled, and onInit removes any unit without a zone id.
	 * getConfiguredAdUnitCapabilities returns this same set, so those removals show up there.
	 */
	private final EnumSet<AdUnit> enabledAdUnits = EnumSet.of(AdUnit.INTERSTITIAL, AdUnit.INCENTIVIZED);

	/**
	 * Returns true because the start outcome arrives later, when the initialization listener sets
	 * adapterStarted.
	 */
	@Override
	protected boolean isAdapterStartAsync() {
		return true;
	}

	@Override
	protected SettableFuture<DisplayableFetchResult> fetch(final FetchOptions fetchOptions) {
		final SettableFuture<DisplayableFetchResult> fetchFuture = SettableFuture.create();

		uiThreadExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				// STATIC uses the interstitial zone and INCENTIVIZED uses the rewarded zone. Any
				// other type fails right away with CONFIGURATION_ERROR, without contacting the
				// SDK.
				switch(fetchOptions.getCreativeType()) {
					case STATIC:
						InterstitialAdRequestListener interstitialAdRequestListener = new InterstitialAdRequestListener(fetchFuture);
						AdZone.Interstitial(getContextRef().getActivity(), interstitialZoneId, interstitialAdRequestListener);
						break;
					case INCENTIVIZED:
						IncentivizedAdRequestListener incentivizedAdRequestListener = new IncentivizedAdRequestListener(fetchFuture);
						AdZone.Rewarded(getContextRef().getActivity(), incentivizedZoneId, incentivizedAdRequestListener);
						break;
					default:
						fetchFuture.set(new DisplayableFetchResult(new FetchFailure(FetchFailureReason.CONFIGURATION_ERROR, "Unsupported Creative Type")));
				}
			}
		});

		return fetchFuture;
	}

	@Override
	public List<String> getActivities() {
		return Arrays.asList("com.fractionalmedia.sdk.InterstitialActivity");
	}

	@Override
	public EnumSet<AdUnit> getAdUnitsForCreativeType(CreativeType type) {
		switch(type) {
			case STATIC:
				return EnumSet.of(AdUnit.INTERSTITIAL);
			case INCENTIVIZED:
				return EnumSet.of(AdUnit.INCENTIVIZED);
		}

		return EnumSet.noneOf(AdUnit.class);
	}

	@Override
	public EnumSet<AdUnit> getAllAdUnitCapabilities() {
		return EnumSet.of(AdUnit.INTERSTITIAL, AdUnit.INCENTIVIZED);
	}

	@Override
	public String getCanonicalName() {
		return "fractional_media";
	}

	@Override
	public EnumSet<AdUnit> getConfiguredAdUnitCapabilities() {
		return enabledAdUnits;
	}

	@Override
	public String getMarketingName() {
		return "Fractional Media";
	}

	@Override
	public String getMarketingVersion() {
		return AdZone.getVersion();
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList("android.permission.INTERNET");
	}

	@Override
	public Boolean isOnBoard() {
		return Utils.classExists("com.fractionalmedia.sdk.AdZone");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onInit() throws ConfigurationError {
		if (getContextRef().getActivity() == null) {
			throw new NetworkAdapter.ConfigurationError("Context is not an Activity. Please pass an Activity to HeyzapAds.start to enable Fractional Media.");
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			throw new ConfigurationError("Fractional Media requires Android 5.0 (API 21) or higher.");
		}

		interstitialZoneId = getConfiguration().getValue("interstitial_ad_unit_id");
		incentivizedZoneId = getConfiguration().getValue("incentivized_ad_unit_id");

		if(interstitialZoneId == null && incentivizedZoneId == null) {
			throw new ConfigurationError("No Zone ID for Fractional Media");
		}

		if(interstitialZoneId == null) {
			enabledAdUnits.remove(AdUnit.INTERSTITIAL);
		}

		if(incentivizedZoneId == null) {
			enabledAdUnits.remove(AdUnit.INCENTIVIZED);
		}
	}

	@Override
	protected void onStart() {
		uiThreadExecutorService.submit(new Runnable() {
			@Override
			public void run() {
				HashMap metadataMap = new HashMap<>();
				// The SDK is started with the Application from the current Activity and an empty
				// metadata map. Its initialization listener completes the start, on success or failure.
				AdZone.Start(getContextRef().getActivity().getApplication(), new FractionalMediaInitializationListener(), metadataMap);
			}
		});
	}

	@Override
	public void setGdprConsent(int input) {}
}
