// Stand-in for com.google.android.gms.ads.AdRequest, written for this build: an empty ad request
// (no targeting, no network behind it).
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
