/*
 * Adapts the Unity Ads SDK to the AbstractAdDisplayer interface through two placement ids, one for
 * interstitials and one for rewarded videos. setup initializes the SDK with a game id chosen by
 * CatSim.bChild and registers a listener. The display methods show a placement only when the SDK
 * reports it ready. The listener grants the reward when the rewarded placement finishes.
 */
package com.belritia.extra.ads;

import com.belritia.catsim.CatSim;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class UnityAdsAdDisplayer extends AbstractAdDisplayer{
    private static String rewardedVideoAd = "rewardedVideo";
    private static String videoAd = "video";

    @Override
    public boolean isInterstitialAvailable()
    {
        return UnityAds.isReady(videoAd);
    }

    @Override
    public boolean isRewardedAvailable()
    {
        return UnityAds.isReady(rewardedVideoAd);
    }

    @Override
    public void displayRewarded() {
        // When the placement is not ready, nothing is shown and the caller gets no signal.
        if (isRewardedAvailable()) {
            CatSim.Log("UnityAds rewarded show");

            UnityAds.show(getCurrentActivity(), rewardedVideoAd);
        }
    }

    @Override
    public void displayInterstitial() {
        if (isInterstitialAvailable())
        {
            CatSim.Log("UnityAds interstitial show");

            UnityAds.show(getCurrentActivity(), videoAd);
        }
    }

    @Override
    public void setGDPR() {
        CatSim.Log("UnityAds GDPR");
        // Consent is recorded as false and takes effect only on commit.
        MetaData metaData = new MetaData(CatSim.oThis);
        metaData.set("gdpr.consent", false);
        metaData.commit();
    }

    @Override
    public void setup() {
        CatSim.Log("UnityAds setup in process");

        // Child-directed builds use a separate game id
        final String gameId = CatSim.bChild ? "YOUR_UNITY_GAME_ID_CHILD" : "YOUR_UNITY_GAME_ID";

        UnityAds.initialize(getCurrentActivity(), gameId, new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {

            }

            @Override
            public void onUnityAdsStart(String s) {

            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
                // Only a COMPLETED rewarded placement pays out, so skipped or errored plays and
                // finished interstitials grant nothing.
                if (placementId.equals(rewardedVideoAd) && finishState == UnityAds.FinishState.COMPLETED) {
                    CatSim.onUserReward(false);
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

            }
        });

    }
}
