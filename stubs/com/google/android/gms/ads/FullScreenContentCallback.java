// Stand-in for com.google.android.gms.ads.FullScreenContentCallback, written for this build: told
// when a full-screen ad is shown, dismissed or could not be shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
