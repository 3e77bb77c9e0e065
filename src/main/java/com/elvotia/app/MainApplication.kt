/*
 * Process-wide Application subclass that loads the native image libraries during class
 * initialization, then sets up Firebase, OpenCV, Fresco, notifications and mobile ads in onCreate.
 * onCreate registers the instance as an observer of the process lifecycle. Moving to the
 * background may start a storage sync, and returning to the foreground refreshes remote config and
 * cancels a queued sync worker. The companion exposes the instance and the Firebase objects; they
 * stay null until onCreate has run, so callers that touch them earlier get null.
 */
package com.elvotia.app

import android.content.Context
import android.content.pm.PackageManager

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import com.facebook.ads.InterstitialAdListener
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.elvotia.app.activity.Share
import com.elvotia.app.notification.Notification
import com.elvotia.app.sync.workers.CSWorkerUtils
import com.elvotia.app.task.iolistener.CSSyncStorageTask
import com.syrivo.document.scanner.R

import org.opencv.android.OpenCVLoader

class MainApplication : MultiDexApplication(), LifecycleObserver {

    private val LOGGING_TAG = "MainApplication:"
    /**
     * Starts as true and is then flipped by the ON_STOP and ON_START callbacks below.
     */
    var isAppOnForegrounded : Boolean = true
        private set

    lateinit var mInterstitialAdfb: com.facebook.ads.InterstitialAd
    lateinit var mInterstitialAdValue: InterstitialAd
    lateinit var interstitialAdListener: InterstitialAdListener
    lateinit var ins_adRequest: AdRequest

    companion object {
        var instance: MainApplication? = null
            private set
        var firebaseAnalytics: FirebaseAnalytics? = null
            private set
        var firebaseRemoteConfig: FirebaseRemoteConfig? = null
            private set
        private var context: Context? = null

        /**
         * Returns the instance set in onCreate. If called before that, it returns null.
         */
        fun getAppContext(): Context? {
            if (instance == null) {
                return null
            }
            return instance
        }

        /**
         * Returns true when the first install time equals the last update time, meaning the
         * package has never been updated. It also stays true if the package lookup fails, while a
         * null context throws through the non-null assertion.
         */
        fun isFirstInstall(context: Context?) : Boolean {
            var isFirst = true
            try {
                isFirst = context!!.getPackageManager().getPackageInfo(context.packageName, 0).firstInstallTime.equals(context.getPackageManager().getPackageInfo(context.packageName, 0).lastUpdateTime)
            } catch ( e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return isFirst
        }

        /**
         * The inverse comparison; it reports false when the package lookup fails.
         */
        fun isInstallFromUpdate(context: Context) : Boolean {
            var isInstallUpdate = false
            try {
                isInstallUpdate = !context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime.equals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime)
            } catch (e : PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return isInstallUpdate
        }

        fun get(): MainApplication? {
            return instance
        }

        /**
         * Loads both native libraries when the class is initialized, before onCreate runs. A
         * missing library throws UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("opencv_java3")
            System.loadLibrary("imageproc")
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP only when the whole app leaves the foreground. A sync is
     * started only if auto-sync is on, an account is connected and no sync is already in progress,
     * and the delay comes from remote config.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        PSGlobal.PSLog("PSApplicationonAppBackgrounded")
        PSAnalytics.logEvent("app_background")
        isAppOnForegrounded = false

        if (PSSettings.sharedInstance().autoSyncEnabled && CSWorkerUtils.isSyncAccountConnect()) {
            val isSyncing = CSSyncStorageTask.sharedInstance().isInprogress
            if (!isSyncing) {
                PSAnalytics.putEventParam("sync", "from", "auto")
                CSWorkerUtils.startSync(RemoteConfig.sharedInstance().sync_delay_seconds, false)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        PSGlobal.PSLog("PSApplicationonAppForegrounded")
        PSAnalytics.logEvent("app_foreground")

        isAppOnForegrounded = true

        // Relies on onCreate having assigned firebaseRemoteConfig; otherwise the non-null
        // assertion throws.
        firebaseRemoteConfig!!.fetchAndActivate().addOnCompleteListener(OnAppForegroundedCompleteListener)

        // Drops a sync that was queued on backgrounding but has not run yet.
        if (CSWorkerUtils.isSyncWorkerEnQueued()) {
            CSWorkerUtils.cancelSyncWorker()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first so that the companion getters return this instance for the rest of startup.
        instance = this
        context = applicationContext

        if (isFirstInstall(context)) {
            Share.isOld = false
        } else {
            Share.isOld = true
        }

        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        lifecycle.addObserver(this)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Defaults are set before load, so load has values to read even before any fetch
        // completes.
        firebaseRemoteConfig!!.setDefaultsAsync(R.xml.remote_config_defaults)
        RemoteConfig.sharedInstance().load(firebaseRemoteConfig)

        OpenCVLoader.initDebug()
        Fresco.initialize(context)
        Notification.sharedInstance().init(context)
        MobileAds.initialize(this)
    }

}
