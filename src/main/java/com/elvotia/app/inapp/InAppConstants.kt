/*
 * Holds the in-app purchase constants and builds the app's purchase dialogs, most as Context
 * extension functions and one as a plain top-level function. Each dialog tints its whole title
 * with a ForegroundColorSpan, calls show(), and then sets its message TextView to 15sp. The
 * premium dialogs get price and currency from the InAppPurchaseHelper singleton, and their
 * purchase button calls purchaseProduct for PRODUCT_PURCHASED inside a coroutine. The top-level
 * lists are mutable state shared across the package.
 */
package com.elvotia.app.inapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.common.util.CollectionUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.R

/**
 * Product id that every price lookup and purchaseProduct call in this file uses.
 */
const val PRODUCT_PURCHASED = "com.clearscanner.removeads"
/**
 * One-element list of product ids, built from PRODUCT_PURCHASED.
 */
val skuList = CollectionUtils.listOf(
    PRODUCT_PURCHASED
)
/**
 * Package-level mutable list of Purchase objects. It lives for the whole process, so entries stay
 * until something clears them.
 */
val purchaseHistory = arrayListOf<Purchase>()
/**
 * Package-level mutable list of DaoProducts. Like purchaseHistory, it persists for the life of the
 * process.
 */
val PRODUCT_LIST = arrayListOf<DaoProducts>()
/**
 * The two %s slots are filled in order, product id first and then package name, for example
 * String.format(PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL, sku, packageName).
 */
const val PLAY_STORE_SUBSCRIPTION_DEEPLINK_URL =
    "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"
/**
 * Subscriptions page with no product or package filter.
 */
const val PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions"
/**
 * Confirms a completed purchase. The receiver Context builds the dialog, but OK finishes the
 * activity argument, so the caller's screen closes when the user dismisses it.
 */
fun Context.showPurchaseSuccess(
    activity: Activity,
) {
    val spannableString =
        SpannableStringBuilder(getString(org.opencv.R.string.app_name))
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
    // The span runs from 0 to length, so it tints the whole title. SPAN_EXCLUSIVE_EXCLUSIVE leaves
    // text inserted at either edge untinted.
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    val alertDialog = AlertDialog.Builder(this).setTitle(spannableString)
        .setMessage("Now you are Premium User!! Ads remove successfully from app. Enjoy the app without any interference.")
        .setPositiveButton("OK") { dialog, which ->
            activity.finish()
        }.show()
    // The message view only exists after show() creates the dialog's views, so this lookup must
    // come after show().
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
}
/**
 * Non-cancelable premium offer for PRODUCT_PURCHASED. CLOSE finishes mContext, and the price
 * button starts the purchase.
 */
@InternalCoroutinesApi
fun Context.showPremiumAlert(
    productId: String,
    fIsConsumable: Boolean,
    mContext: Activity,
) {
    val spannableString =
        SpannableStringBuilder(this.getString(org.opencv.R.string.app_name) + " Vault Premium User")
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    // The price reads as currency, a space, then amount; for example, currency "USD" and price
    // "2.99" give "...Just At USD 2.99". getInstance() must be non-null here, or !! throws
    // NullPointerException.
    val msg = StringBuilder(
        "\u2713 Unlimited Photos Access Without Any Interruption Just At "
    )
        .append(InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED))
        .append(" ")
        .append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED))
        .append("\n\u2713 Secure Video Support\n")
        .append("\u2713 Fingerprint Unlock Feature Support\n")
        .append("\u2713 Remove Ads\n")
        .append("\u2713 Buy All Feature At Cheaper Cost\n")
        .toString()
    val alertDialog = AlertDialog.Builder(this)
        .setTitle(spannableString)
        .setMessage(msg)
        .setCancelable(false).setNegativeButton("CLOSE") { dialog, which ->
            mContext.finish()
        }
        .setPositiveButton(
            StringBuilder("PURCHASE NOW AT ").append(
                InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED)
            ).append(" ").append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED)).toString()
        ) { dialog, which ->
            GlobalScope.launch {
                // Logs the price at error level under the tag PRICE, then the purchase follows.
                Log.e(
                    "PRICE",
                    "showPurchaseAlert: " + InAppPurchaseHelper.getInstance()!!
                        .getProductPrice(PRODUCT_PURCHASED)
                )
                // This runs in GlobalScope.launch on Dispatchers.Default, bound to no lifecycle.
                // The dialog closes at once and does not wait for purchaseProduct.
                InAppPurchaseHelper.getInstance()!!.purchaseProduct(PRODUCT_PURCHASED, false)
            }
        }.show()
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
}
/**
 * Same premium offer as showPremiumAlert, except CANCEL leaves the activity open and may show an
 * interstitial ad instead of finishing.
 */
@InternalCoroutinesApi
fun Context.showPremiumPictureAlert(
    productId: String,
    fIsConsumable: Boolean,
    mContext: Activity,
    interstitial: InterstitialAd
) {
    val spannableString =
        SpannableStringBuilder(this.getString(org.opencv.R.string.app_name) + " Vault Premium User")
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    val msg = StringBuilder(
        "\u2713 Unlimited Photos Access Without Any Interruption Just At "
    )
        .append(InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED))
        .append(" ")
        .append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED))
        .append("\n\u2713 Secure Video Support\n")
        .append("\u2713 Fingerprint Unlock Feature Support\n")
        .append("\u2713 Remove Ads\n")
        .append("\u2713 Buy All Feature At Cheaper Cost\n")
        .toString()
    val alertDialog = AlertDialog.Builder(this)
        .setTitle(spannableString)
        .setMessage(msg)
        .setCancelable(false).setNegativeButton("CANCEL") { dialog, which ->
            val pref = AdsManager(mContext)
            // An AdsManager is built from mContext on each CANCEL tap, and the ad is shown only
            // when isNeedToShowAds() returns true.
            if (pref.isNeedToShowAds()) {
                if (interstitial != null) {
                    Log.i("Ads_", "Ad is loaded..")
                    // Showing an interstitial needs an Activity to host the full-screen ad, so
                    // mContext is passed rather than the receiver.
                    interstitial.show(mContext)
                }
            }
        }
        .setPositiveButton(
            StringBuilder("PURCHASE NOW AT ").append(
                InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED)
            ).append(" ").append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED)).toString()
        ) { dialog, which ->
            GlobalScope.launch {
                Log.e(
                    "PRICE",
                    "showPurchaseAlert: " + InAppPurchaseHelper.getInstance()!!
                        .getProductPrice(PRODUCT_PURCHASED)
                )
                InAppPurchaseHelper.getInstance()!!.purchaseProduct(PRODUCT_PURCHASED, false)
            }
        }.show()
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
}

/**
 * Confirmation whose OK handler is empty. The button only dismisses the dialog, unlike
 * showPurchaseSuccess, which finishes an activity.
 */
fun Context.showPicturePurchaseSuccess(
) {
    val spannableString =
        SpannableStringBuilder(getString(org.opencv.R.string.app_name))
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    val alertDialog = AlertDialog.Builder(this).setTitle(spannableString)
        .setMessage("Now you can access your pictures freely without any interruption.").setPositiveButton(
            "OK"
        ) { dialog, which ->

        }.show()
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

}
/**
 * Plain yes/no prompt. NO only dismisses, and YES starts the purchase of PRODUCT_PURCHASED in a
 * coroutine. The dialog stays cancelable by default.
 */
@InternalCoroutinesApi
fun Context.showPurchaseAlert(
    productId: String,
    fIsConsumable: Boolean,
) {
    val spannableString =
        SpannableStringBuilder(this.getString(org.opencv.R.string.app_name))
    // The title tint is white and comes from a different R class than the premium dialogs'
    // colorPrimary.
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(this, com.syrivo.document.scanner.R.color.white))
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    val alertDialog = AlertDialog.Builder(this).setTitle(spannableString)
        .setMessage("Do you want to remove ads?")
        .setNegativeButton("NO") { dialog, which ->
        }
        .setPositiveButton("YES") { dialog, which ->
            GlobalScope.launch {
                Log.e(
                    "PRICE",
                    "showPurchaseAlert: " + InAppPurchaseHelper.getInstance()!!
                        .getProductPrice(PRODUCT_PURCHASED)
                )
                InAppPurchaseHelper.getInstance()!!.purchaseProduct(PRODUCT_PURCHASED, false)
            }
        }.show()
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
}
/**
 * Non-extension form of showPremiumAlert. Kotlin tells the two apart by the receiver, so both can
 * exist. Here mContext supplies the strings, the color and the dialog builder.
 */
@InternalCoroutinesApi
fun showPremiumAlert(
    productPurchased: String,
    fIsConsumable: Boolean,
    mContext: Activity,
) {
    val spannableString =
        SpannableStringBuilder(mContext.getString(org.opencv.R.string.app_name) + " Vault Premium User")
    val foregroundColorSpan =
        ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorPrimary))
    spannableString.setSpan(
        foregroundColorSpan,
        0,
        spannableString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    val msg = StringBuilder(
        "\u2713 Unlimited Photos Access Without Any Interruption Just At "
    )
        .append(InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED))
        .append(" ")
        .append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED))
        .append("\n\u2713 Secure Video Support\n")
        .append("\u2713 Fingerprint Unlock Feature Support\n")
        .append("\u2713 Remove Ads\n")
        .append("\u2713 Buy All Feature At Cheaper Cost\n")
        .toString()
    // Building the dialog from the Activity attaches it to that activity's window. CLOSE finishes
    // the same activity.
    val alertDialog = AlertDialog.Builder(mContext)
        .setTitle(spannableString)
        .setMessage(msg)
        .setCancelable(false).setNegativeButton("CLOSE") { dialog, which ->
            mContext.finish()
        }
        .setPositiveButton(
            StringBuilder("PURCHASE NOW AT ").append(
                InAppPurchaseHelper.getInstance()!!.getPriceCurrency(PRODUCT_PURCHASED)
            ).append(" ").append(InAppPurchaseHelper.getInstance()!!.getProductPrice(PRODUCT_PURCHASED)).toString()
        ) { dialog, which ->
            GlobalScope.launch {
                Log.e(
                    "PRICE",
                    "showPurchaseAlert: " + InAppPurchaseHelper.getInstance()!!
                        .getProductPrice(PRODUCT_PURCHASED)
                )
                InAppPurchaseHelper.getInstance()!!.purchaseProduct(PRODUCT_PURCHASED, false)
            }
        }.show()
    // As in the other dialogs, the message view only exists once show() has run, so the 15sp size
    // is set afterwards.
    val textView = alertDialog
        .findViewById<TextView>(android.R.id.message)
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
}
