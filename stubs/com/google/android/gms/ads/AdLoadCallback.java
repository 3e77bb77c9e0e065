// Stand-in for com.google.android.gms.ads.AdLoadCallback, written for this build: told when an ad has
// loaded or failed to load.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
