package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.elvotia.app.RemoteConfig;
import com.elvotia.app.SharedPrefsUtil;
import com.elvotia.app.model.DocumentModel;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.syrivo.document.scanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Values shared between screens, and the ads: one interstitial kept loaded for the whole app and the
 * banner in a screen's R.id.lrAds. Ad unit IDs, the remote "mute" switch and the interstitial capping
 * come from RemoteConfig. Ads apply until the remove-ads purchase is stored ("is_ads_removed").
 */
public class Share {

    private static final String TAG = "Share";
    private static final String IS_ADS_REMOVED = "is_ads_removed";

    /**
     * False on a fresh install, true when the app was updated over an older version. Picks the
     * storage and backup names used by FileUtil and ExportUtil.
     */
    public static boolean isOld;
    public static int screenWidth;
    public static int screenHeight;
    /** Documents picked for a move, handed from MainActivity to the folder picker. */
    public static List<DocumentModel> selectedlist = new ArrayList<>();

    private static InterstitialAd mInterstitialAd;
    private static boolean isInterstitialLoading;
    /** elapsedRealtime of the last interstitial shown, 0 when none has been shown yet. */
    private static long lastInterstitialShownAt;

    /** True while ads apply, that is until the remove-ads purchase has been stored. */
    public static boolean isNeedToAdShow(Context context) {
        return !SharedPrefsUtil.getBoolean(context, IS_ADS_REMOVED);
    }

    private static boolean canLoadAds(Context context) {
        return isNeedToAdShow(context) && !RemoteConfig.sharedInstance().mute_ads_manually;
    }

    /** Loads the next interstitial when ads apply and none is loaded or loading. */
    public static void requestNewInterstitial(Context context) {
        if (!canLoadAds(context) || mInterstitialAd != null || isInterstitialLoading) {
            return;
        }
        String adUnitId = RemoteConfig.sharedInstance().interstitial_unit_id_1;
        if (TextUtils.isEmpty(adUnitId)) {
            Log.w(TAG, "requestNewInterstitial: no interstitial unit id in the remote config");
            return;
        }
        isInterstitialLoading = true;
        InterstitialAd.load(context.getApplicationContext(), adUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        isInterstitialLoading = false;
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isInterstitialLoading = false;
                        mInterstitialAd = null;
                        Log.w(TAG, "interstitial failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    /** Puts a banner into the activity's R.id.lrAds when ads apply. */
    public static void loadBanner(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.lrAds);
        if (container == null) {
            return;
        }
        if (!canLoadAds(activity)) {
            container.removeAllViews();
            return;
        }
        RemoteConfig config = RemoteConfig.sharedInstance();
        String adUnitId = activity instanceof MainActivity
                ? config.banner_unit_id_main_screen : config.banner_unit_id_document_screen;
        if (TextUtils.isEmpty(adUnitId)) {
            Log.w(TAG, "loadBanner: no banner unit id in the remote config");
            return;
        }
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.BANNER);
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loaded interstitial when ads apply (at most once per ads_impression_capping_seconds),
     * and when it is closed, or at once when no ad is shown, starts intent (if not null) and finishes
     * the activity if finishActivity is true. tag names the calling screen in the log.
     */
    public static void loadGoogleFullScreen(final Activity activity, final Intent intent, final boolean finishActivity, String tag) {
        final InterstitialAd interstitialAd = mInterstitialAd;
        long cappingMillis = RemoteConfig.sharedInstance().ads_impression_capping_seconds * 1000L;
        boolean capped = lastInterstitialShownAt != 0 && SystemClock.elapsedRealtime() - lastInterstitialShownAt < cappingMillis;

        if (interstitialAd == null || capped || !canLoadAds(activity)) {
            goOn(activity, intent, finishActivity);
            requestNewInterstitial(activity);
            return;
        }

        Log.i(TAG, "loadGoogleFullScreen: showing the interstitial for " + tag);
        mInterstitialAd = null;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                lastInterstitialShownAt = SystemClock.elapsedRealtime();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                goOn(activity, intent, finishActivity);
                requestNewInterstitial(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.w(TAG, "interstitial failed to show: " + adError.getMessage());
                goOn(activity, intent, finishActivity);
                requestNewInterstitial(activity);
            }
        });
        interstitialAd.show(activity);
    }

    private static void goOn(Activity activity, Intent intent, boolean finishActivity) {
        if (intent != null) {
            activity.startActivity(intent);
        }
        if (finishActivity) {
            activity.finish();
        }
    }
}
