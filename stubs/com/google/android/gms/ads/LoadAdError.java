// Stand-in for com.google.android.gms.ads.LoadAdError, written for this build: the error an ad load
// callback receives.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
