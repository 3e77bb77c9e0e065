package com.elvotia.app.adshelper;

/**
 * Interstitial ad callbacks for screens that wait on an interstitial.
 */
public class InterstitialAdHelper {

    public interface InterstitialAdListener {
        void onAdLoaded();

        void onAdClosed();

        void onAdFailedToLoad();
    }
}
