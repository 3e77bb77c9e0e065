// Stand-in for the one member of the Mobile Ads SDK's internal logger (com.google.android.gms.internal.ads.zzcgs)
// that app/util/MiscUtils.kt calls, written for this build: zzg writes the message and error to logcat.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class zzcgs {

    private zzcgs() {
    }

    public static void zzg(String message, Throwable error) {
        Log.e("Ads", message, error);
    }
}
