// Stand-in for the Google Mobile Ads SDK entry point (com.google.android.gms.ads.MobileAds), written
// for this build. There is no ad network here: initialize only logs that the SDK was started.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("Ads", "MobileAds initialized (stand-in, no ad network)");
    }
}
