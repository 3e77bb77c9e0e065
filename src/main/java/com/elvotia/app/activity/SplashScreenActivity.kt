/*
 * Launch screen that goes to MainActivity. In onCreate it requests an interstitial, logs an event
 * and starts billing. initData checks the signature and then routes either straight to
 * MainActivity or through Share.loadGoogleFullScreen. The ad-listener callbacks, the countdown
 * timer and onResume all end in startSplashHome. isPaused links them: once the ad fails or the
 * timer finishes while the screen is hidden, the next onResume navigates home.
 */
package com.elvotia.app.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.elvotia.app.PDFScannerkBaseActivity
import com.elvotia.app.SharedPrefsUtil
import com.elvotia.app.adshelper.EventsHelper
import com.elvotia.app.adshelper.InterstitialAdHelper.InterstitialAdListener
import com.elvotia.app.inapp.InAppPurchaseHelper
import com.elvotia.app.inapp.InAppPurchaseHelper.OnPurchased
import com.elvotia.app.privacy.InAppPrivacy
import com.syrivo.document.scanner.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.launch

import kotlin.system.exitProcess

class SplashScreenActivity : PDFScannerkBaseActivity(), InterstitialAdListener,
    OnPurchased {

    private val TAG = SplashScreenActivity::class.java.simpleName

    private var isPaused = false
    private var adsCountDownTimer: AdsCountDownTimer? = null
    /**
     * LetsGo reads this field. The purchase callbacks below write to preferences, not to this
     * field.
     */
    private var isAdsRemoved: Boolean = false
    private var isVerified: Boolean = false


    @InternalCoroutinesApi
    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flags are set before the content view is inflated, so the splash appears
        // without the status bar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        Share.requestNewInterstitial(getContext())


        EventsHelper.addEvent(javaClass.simpleName, this@SplashScreenActivity)

        // This activity is the OnPurchased listener, so billing results come to the overrides in
        // this class.
        InAppPurchaseHelper.getInstance()!!.initBillingClient(mContext!!, this)

    }

    override fun getContext(): Activity {
        return this
    }

    override fun initViews() {
    }

    override fun initActions() {
    }

    override fun initAds() {
    }

    override fun initData() {
        // LetsGo runs whatever the signature check returns.
        isVerified = InAppPrivacy.isValidSignature(this)
        LetsGo()

    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < mMinDuration) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
    }

    private fun LetsGo() {
        // The direct branch finishes itself. The other branch passes the MainActivity intent and
        // the class name to Share.loadGoogleFullScreen.
        if (isAdsRemoved) {
            startActivity(Intent(mContext, MainActivity::class.java))
            finish()
        } else {
            Share.loadGoogleFullScreen(this, Intent(mContext, MainActivity::class.java),true, javaClass.simpleName)
        }
    }

    private fun startSplashDelay() {
        // The timer runs 5000 ms with 2500 ms ticks. onTick is empty, so only onFinish at 5 s has
        // any effect.
        adsCountDownTimer = AdsCountDownTimer(5000, 2500)
        adsCountDownTimer!!.start()
        Log.i(TAG, "Loading")
    }

    private fun startSplashHome() {
        // Cancelling first stops a pending timer onFinish from calling this again after finish.
        adsCountDownTimer?.cancel()
        startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
        finish()

    }

    override fun onAdLoaded() {
        Log.i(TAG, "onAdmobLoad")
        // Once an ad has loaded, the timeout no longer navigates away before it shows.
        adsCountDownTimer?.cancel()
    }

    override fun onAdClosed() {
        Log.i(TAG, "onAdmobClosed")
        startSplashHome()
    }

    override fun onAdFailedToLoad() {
        Log.e(TAG, "onAdmobFaild")
        // Setting isPaused means that if the window is hidden now, the next onResume goes home
        // instead.
        isPaused = true
        adsCountDownTimer?.cancel()
        // Navigation happens only while the decor view is shown. Otherwise onResume takes over.
        if (window.decorView.rootView.isShown) startSplashHome()
    }

    override fun onPause() {
        super.onPause()
        // Nothing restarts the timer after pause, so any resumed navigation relies on isPaused.
        adsCountDownTimer?.cancel()
    }
    @InternalCoroutinesApi
    override fun onResume() {
        super.onResume()
        Log.i(TAG, "onResume")
        Log.i(TAG, "onResume")
        // The first resume after creation returns here because isPaused starts false.
        if (!isPaused) return
        Log.i(TAG, "Ads not loaded or may be null")
        if (Share.isNeedToAdShow(applicationContext)){
            Share.requestNewInterstitial(this)
        }
        Log.i(TAG, "Ads not loaded or may be null")
        adsCountDownTimer?.cancel()
        startSplashHome()
    }

    inner class AdsCountDownTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            Log.i(TAG, "countDownTimer: onFinish")
            // Example: the timer ends at 5 s while the app is in the background, so isPaused
            // becomes true and the later onResume calls startSplashHome.
            if (window.decorView.rootView.isShown) startSplashHome() else isPaused = true
        }
    }

    override fun onProductAlreadyOwn() {
        // Unlike the premium screen, this only saves the flag and shows no UI.
        SharedPrefsUtil.savePref(this, "is_ads_removed", true)

    }

    override fun onPurchasedSuccess(purchase: Purchase) {
        // Only a PURCHASED state saves the flag. Pending purchases are ignored.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        SharedPrefsUtil.savePref(this, "is_ads_removed", true)
    }

    override fun onBillingUnavailable() {

    }

    override fun onBackPressed() {
        super.onBackPressed()
        Log.i(TAG, "onBackPressed")
        // exitProcess(0) ends the whole process after the default back handling.
        exitProcess(0)
    }


    @InternalCoroutinesApi
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Loading products is switched onto the main dispatcher, the same as on the premium
        // screen.
        GlobalScope.launch(Dispatchers.Main) {
            InAppPurchaseHelper.getInstance()!!.initProducts()
            Log.i(TAG, "IN_APP_BILLING | Done")
        }
    }

}
