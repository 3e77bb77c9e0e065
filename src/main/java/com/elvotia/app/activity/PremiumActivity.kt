/*
 * Presents one in-app product for sale and records its purchase. The layout is inflated before
 * initView looks up the views, and initView runs before initClick because the click setup
 * dereferences those view fields with !!. The billing helper is then started with this activity as
 * its OnPurchased listener. When setup finishes, products are loaded, and the purchase callbacks
 * store "is_ads_removed" as true and show the success UI.
 */
package com.elvotia.app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.elvotia.app.SharedPrefsUtil
import com.elvotia.app.inapp.InAppPurchaseHelper
import com.elvotia.app.inapp.InAppPurchaseHelper.OnPurchased
import com.elvotia.app.inapp.showPurchaseSuccess
import com.syrivo.document.scanner.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.launch

/**
 * Covers the price text built by string concatenation in initView.
 */
@SuppressLint("SetTextI18n")
class PremiumActivity : AppCompatActivity(), OnPurchased{
    var mContext: Activity? = null
    /**
     * Both click listeners share this timestamp, so a tap on either view within 1000 ms of the
     * last accepted tap on either view is ignored.
     */
    private var mLastClickTime: Long = 0
    var isBounded = false

    private var img_document_back: ImageView? = null
    private var card_2: CardView? = null
    var txt_cost: TextView? = null


    @InternalCoroutinesApi
    override fun onResume() {
        super.onResume()
        // An interstitial is requested on each resume, but only when Share.isNeedToAdShow returns
        // true.
        if (Share.isNeedToAdShow(this)) {
            Share.requestNewInterstitial(this)
        }

    }

    @SuppressLint("MissingInflatedId")
    @InternalCoroutinesApi
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        mContext=this
        initView()
        initClick()
        InAppPurchaseHelper.getInstance()!!.initBillingClient(mContext!!, this)

    }

    /**
     * super is not called, so leaving the screen depends on Share.loadGoogleFullScreen, which gets
     * a null intent here.
     */
    override fun onBackPressed() {
        Share.loadGoogleFullScreen(this, null,true, "")
    }



    @InternalCoroutinesApi
    private fun initView() {
        img_document_back = findViewById(R.id.img_document_back)
        card_2 = findViewById(R.id.card_2)
        txt_cost = findViewById(R.id.txt_cost)

        // Retry until the price text is no longer the "not found" placeholder
        for (index in 0..100000) {
            try {
                // The label reads as currency, a space, then price. If both lookups return "Not
                // Found", the text equals the string checked below.
                txt_cost!!.text = "${InAppPurchaseHelper.getInstance()!!.getPriceCurrency("com.clearscanner.removeads")} ${
                    InAppPurchaseHelper.getInstance()!!.getProductPrice("com.clearscanner.removeads")}"

            } catch (e: java.lang.Exception) {
                // After an exception the label keeps its previous text, so the loop continues
                // unless that text already differs from the placeholder.
                Log.e("TAGGGG", "Exception ===> ${e.message}")
            }

            // The loop runs at most 100001 times because 0..100000 is inclusive.
            if (txt_cost!!.text.toString() != "Not Found Not Found"){
                break
            }
        }

    }
    @InternalCoroutinesApi
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // initProducts runs from a main-dispatcher coroutine no matter which thread delivers this
        // callback.
        GlobalScope.launch(Dispatchers.Main) {
            InAppPurchaseHelper.getInstance()!!.initProducts()
            Log.i("TAG", "IN_APP_BILLING | Done")
        }
    }

    @InternalCoroutinesApi
    private fun initClick() {
        img_document_back!!.setOnClickListener {
            // For example, with the last accepted tap at 5000 ms, a tap at 5600 ms gives 600 <
            // 1000 and is dropped.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return@setOnClickListener
            mLastClickTime = SystemClock.elapsedRealtime()
            onBackPressed()

        }
        card_2!!.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return@setOnClickListener
            mLastClickTime = SystemClock.elapsedRealtime()
            // This uses GlobalScope's default dispatcher, so purchaseProduct is called off the
            // main thread.
            GlobalScope.launch {
                Log.e("PRICE", "showPurchaseAlert: "+InAppPurchaseHelper.getInstance()!!.getProductPrice("com.clearscanner.removeads"))
                InAppPurchaseHelper.getInstance()!!.purchaseProduct("com.clearscanner.removeads",false)
            }
        }
    }

    override fun onProductAlreadyOwn() {
        // Ownership and a new purchase take the same path: save the flag, then show success.
        SharedPrefsUtil.savePref(this, "is_ads_removed", true)
        showPurchaseSuccess(this)
    }

    override fun onPurchasedSuccess(purchase: Purchase) {
        // Any state other than PURCHASED, such as pending, returns without saving the flag.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return
        }
        SharedPrefsUtil.savePref(this, "is_ads_removed", true)
        showPurchaseSuccess(this)
    }

    override fun onBillingUnavailable() {

    }
}
