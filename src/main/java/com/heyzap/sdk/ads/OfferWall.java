package com.heyzap.sdk.ads;

import android.app.Activity;

import com.heyzap.internal.Constants;
import com.heyzap.mediation.MediationManager;
import com.heyzap.mediation.config.ConfigLoader;
import com.heyzap.mediation.config.MediationConfig;
import com.heyzap.mediation.request.MediationRequest;
import com.heyzap.sdk.mediation.adapter.FyberAdapter;

/**
 * Static entry point for the offer wall ad unit. Every call is routed to the shared
 * MediationManager under AdUnit.OFFERWALL.
 */
public final class OfferWall {
  private static HeyzapAds.OnStatusListener statusListener;

  private OfferWall() {}

  /**
   * Shows the offer wall.
   */
  public static void display(Activity activity) {
    OfferWall.display(activity, null, null);
  }


  /**
   * Shows the offer wall for the given tag.
   *
   * @param tag the tag to display for, or null for the default tag.
   */
  public static void display(Activity activity, String tag) {
    display(activity, tag, null);
  }

  /**
   * Shows the offer wall for the given tag.
   *
   * @param tag the tag to display for, or null for the default tag.
   * @param offerWallOptions an object containing offer wall specific options, if none are provided, it uses the default
   */
  public static void display(Activity activity, String tag, OfferWallOptions offerWallOptions) {
    // Display silently does nothing until the SDK is started. fetch and isAvailable do not make
    // this check.
    if(! HeyzapAds.assertStarted()){
      return;
    }

    // Null options fall back to the defaults, which means closeOnRedirect is false.
    if(offerWallOptions == null){
      offerWallOptions = new OfferWallOptions();
    }
    // A null tag maps to DEFAULT_TAG here, as it does in fetch and isAvailable, so null and the
    // default tag address the same slot.
    MediationRequest request = new MediationRequest(Constants.AdUnit.OFFERWALL, tag == null ? Constants.DEFAULT_TAG : tag, activity);
    request.setOfferWallOptions(offerWallOptions);
    MediationManager.getInstance().display(request);
  }

  /**
   * Fetches an offer wall for the default tag.
   */
  public static void fetch() {
    OfferWall.fetch(null);
  }

  public static void fetch(String tag) {
    MediationManager.getInstance().fetch(Constants.AdUnit.OFFERWALL, tag == null ? Constants.DEFAULT_TAG : tag);
  }


  /**
   * @return true if an offer wall is ready to be displayed
   */
  public static boolean isAvailable() {
    return isAvailable(null);
  }

  /**
   * @return true if an offer wall is ready to be displayed, for a given tag.
   */
  public static boolean isAvailable(String tag) {
    return MediationManager.getInstance().isAvailable(Constants.AdUnit.OFFERWALL, tag == null ? Constants.DEFAULT_TAG : tag);
  }

  /**
   * Requests a virtual currency update and calls the {@link VirtualCurrencyCallback} when finished,
   * without a currency id.
   */
  public static void requestVirtualCurrencyUpdate(final VirtualCurrencyCallback vcCallback) {
    requestVirtualCurrencyUpdate(vcCallback, null);
  }

  /**
   * Requests a virtual currency update for the currencyId provided and calls the {@link VirtualCurrencyCallback} when finished.
   */
  public static void requestVirtualCurrencyUpdate(final VirtualCurrencyCallback vcCallback, final String currencyId) {
    // The callback runs only once the mediation config has loaded, not before this method returns.
    // vcCallback must not be null, because both branches call it directly.
    MediationManager.getInstance().getConfigLoader().get(new ConfigLoader.MediationConfigListener() {
      @Override
      public void onConfigLoaded(MediationConfig config) {
        // The exchange adapter is looked up by its pool key and cast. The virtual currency request
        // is delegated to it.
        FyberAdapter fyberAdapter = (FyberAdapter) config.getAdapterPool().get("fyber_exchange");

        if (fyberAdapter.isOnBoard()) {
          fyberAdapter.requestVirtualCurrencyUpdate(vcCallback, currencyId);
        } else {
          // Integration is checked before the request. When the adapter is not on board, the
          // caller gets ERROR_OTHER with code "not-on-board" and no request is sent.
          vcCallback.onError(new VirtualCurrencyErrorResponse(VirtualCurrencyErrorResponse.ErrorType.ERROR_OTHER,
                  "not-on-board", "Fyber is not integrated. Virtual currency balance is unavailable."));

        }
      }
    });
  }

  /**
   * Registers an OnStatusListener for the offer wall ad unit.
   *
   * @param listener instance of HeyzapAds.OnStatusListener
   */
  public static void setOnStatusListener(final HeyzapAds.OnStatusListener listener){
    MediationManager.getInstance().setOnStatusListener(Constants.AdUnit.OFFERWALL, listener);
  }

  /**
   * This class contains all the options used by the offer wall.
   */
  static public class OfferWallOptions{
    /**
     * Defines if the offer wall should be closed every time the user clicks an offer
     */
    public boolean closeOnRedirect = false;

    public String toString(){
      return "OfferWallOptions" + "{" +
              "closeOnRedirect=" + closeOnRedirect +
              "}";
    }
  }

  public static interface VirtualCurrencyCallback {
    public void onSuccess(VirtualCurrencyResponse response);
    public void onError(VirtualCurrencyErrorResponse response);
  }

  public static class VirtualCurrencyErrorResponse {
    public enum ErrorType {
      ERROR_BAD_REQUEST,
      ERROR_INVALID_RESPONSE,
      ERROR_INVALID_RESPONSE_SIGNATURE,
      SERVER_RETURNED_ERROR,
      ERROR_OTHER
    }

    private final ErrorType errorType;
    private final String errorCode;
    private final String errorMessage;

    public VirtualCurrencyErrorResponse(ErrorType errorType, String errorCode, String errorMessage) {
      this.errorType = errorType;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
    }

    public ErrorType getError() {
      return errorType;
    }

    public String getErrorCode() {
      return errorCode;
    }

    /**
     * Never returns null: a missing message becomes an empty string. The error code is returned
     * unchanged and may be null.
     */
    public String getErrorMessage() {
      return errorMessage != null ? errorMessage : "";
    }
  }

  public static class VirtualCurrencyResponse {
    private final String latestTransactionId;
    private final String currencyId;
    private final String currencyName;
    /**
     * Change in the currency balance, passed through as a floating-point value.
     */
    private final double deltaOfCoins;

    public VirtualCurrencyResponse(String latestTransactionId, String currencyId, String currencyName, double deltaOfCoins) {
      this.latestTransactionId = latestTransactionId;
      this.currencyId = currencyId;
      this.currencyName = currencyName;
      this.deltaOfCoins = deltaOfCoins;
    }

    public String getCurrencyId() {
      return currencyId;
    }

    public String getCurrencyName() {
      return currencyName;
    }

    public double getDeltaOfCoins() {
      return deltaOfCoins;
    }

    public String getLatestTransactionId() {
      return latestTransactionId;
    }
  }
}
