package com.elvotia.app.inapp

import android.app.Activity

import com.elvotia.app.activity.Share

/**
 * Whether ads still apply for the screen, i.e. the remove-ads purchase has not been stored.
 */
class AdsManager(private val activity: Activity) {

    fun isNeedToShowAds(): Boolean = Share.isNeedToAdShow(activity)
}
