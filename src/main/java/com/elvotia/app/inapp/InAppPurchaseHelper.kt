/*
 * One process-wide instance serves every screen. Each initBillingClient call rebinds the activity
 * and listener, so later results go to the most recent caller. initProducts needs a client from
 * initBillingClient, and purchaseProduct needs initProducts to have filled PRODUCT_LIST. A
 * purchase result goes from onPurchasesUpdated to handlePurchase. That step consumes, acknowledges
 * or accepts the purchase, and onPurchasedSuccess is called only after the store call succeeds.
 */
package com.elvotia.app.inapp

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.math.BigDecimal
import java.util.Currency
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Google Play Billing for the one-time products in skuList. initBillingClient connects and tells the
 * listener about products the user already owns; initProducts reads the store's prices into
 * PRODUCT_LIST; purchaseProduct starts the store's purchase flow. Billing callbacks arrive on the
 * main thread, so PRODUCT_LIST and purchaseHistory are only touched there.
 */
class InAppPurchaseHelper private constructor() : PurchasesUpdatedListener {

    /**
     * The caller's hooks for setup succeeding, an owned product found on restore, a completed
     * purchase, and billing being unavailable.
     */
    interface OnPurchased {
        fun onBillingSetupFinished(billingResult: BillingResult)
        fun onProductAlreadyOwn()
        fun onPurchasedSuccess(purchase: Purchase)
        fun onBillingUnavailable()
    }

    companion object {
        private const val TAG = "InAppPurchaseHelper"
        const val NOT_FOUND = "Not Found"

        @Volatile
        private var instance: InAppPurchaseHelper? = null

        @JvmStatic
        fun getInstance(): InAppPurchaseHelper? {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: InAppPurchaseHelper().also { instance = it }
            }
        }
    }

    private var billingClient: BillingClient? = null
    private var mActivity: Activity? = null
    private var mListener: OnPurchased? = null
    /** Products bought through purchaseProduct as consumables, to be consumed instead of acknowledged. */
    private val consumableProducts = HashSet<String>()

    /** Connects to the store for the given screen; later callbacks go to that screen's listener. */
    fun initBillingClient(activity: Activity, listener: OnPurchased) {
        mActivity = activity
        mListener = listener
        // The client is built once with the application context and then reused. Later screens
        // only replace mActivity and mListener.
        val client = billingClient ?: BillingClient.newBuilder(activity.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
            .also { billingClient = it }
        // When the client is already connected, the helper restores purchases and reports a
        // made-up OK result, so the listener is told that setup finished without reconnecting.
        if (client.isReady) {
            restorePurchases(client)
            listener.onBillingSetupFinished(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
            )
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    restorePurchases(client)
                    mListener?.onBillingSetupFinished(billingResult)
                } else {
                    Log.w(TAG, "billing setup failed: ${billingResult.debugMessage}")
                    // A failed connection reports unavailable billing instead of setup finished.
                    mListener?.onBillingUnavailable()
                }
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect is only logged. The next initBillingClient call finds the client
                // not ready and starts the connection again.
                Log.w(TAG, "billing service disconnected")
            }
        })
    }

    /** Reads the owned purchases into purchaseHistory and reports owned products of skuList. */
    private fun restorePurchases(client: BillingClient) {
        // Only one-time products are queried, matching the INAPP products in skuList.
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        client.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "purchases query failed: ${billingResult.debugMessage}")
                return@queryPurchasesAsync
            }
            // purchaseHistory is replaced as a whole with every returned purchase, including
            // pending ones and ones outside skuList.
            purchaseHistory.clear()
            purchaseHistory.addAll(purchases)
            for (purchase in purchases) {
                // Only completed purchases of skuList products count as owned. onProductAlreadyOwn
                // runs once for each such purchase, so it can run more than once.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.products.any { it in skuList }) {
                    if (!purchase.isAcknowledged) {
                        // An owned but unacknowledged purchase is acknowledged here with no
                        // follow-up; a failure is only logged.
                        acknowledge(client, purchase) {}
                    }
                    mListener?.onProductAlreadyOwn()
                }
            }
        }
    }

    /** Reads the store's details of the products in skuList into PRODUCT_LIST. */
    suspend fun initProducts() {
        // Without a prior initBillingClient there is no client, and PRODUCT_LIST is left
        // unchanged.
        val client = billingClient ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            })
            .build()
        // The query starts on the main thread, and the coroutine suspends until the listener
        // resumes it once with both the result and the list.
        val (billingResult, detailsList) = withContext(Dispatchers.Main) {
            suspendCoroutine<Pair<BillingResult, List<ProductDetails>>> { continuation ->
                client.queryProductDetailsAsync(params) { result, list -> continuation.resume(result to list) }
            }
        }
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "product details query failed: ${billingResult.debugMessage}")
            return
        }
        withContext(Dispatchers.Main) {
            // PRODUCT_LIST is rebuilt on the main thread, because the billing callbacks read it
            // there.
            PRODUCT_LIST.clear()
            for (details in detailsList) {
                // Products with no one-time offer have no price to show and are left out.
                val offer = details.oneTimePurchaseOfferDetails ?: continue
                PRODUCT_LIST.add(
                    DaoProducts(details.productId, offer.priceCurrencyCode, formatPrice(offer.priceAmountMicros, offer.priceCurrencyCode), details)
                )
            }
        }
        if (PRODUCT_LIST.isEmpty()) {
            Log.w(TAG, "the store lists none of $skuList")
        }
    }

    private fun formatPrice(micros: Long, currencyCode: String): String {
        val digits = try {
            // coerceAtLeast turns the -1 that pseudo-currencies report into 0. An unknown code
            // throws, and two digits are used instead.
            Currency.getInstance(currencyCode).defaultFractionDigits.coerceAtLeast(0)
        } catch (e: IllegalArgumentException) {
            2
        }
        // Micros are millionths of the currency unit. 4990000 USD becomes 4.990000, then "4.99" at
        // two digits. 120000000 JPY at zero digits becomes "120".
        return BigDecimal.valueOf(micros).movePointLeft(6).setScale(digits, java.math.RoundingMode.HALF_UP).toPlainString()
    }

    private fun findProduct(productId: String): DaoProducts? = PRODUCT_LIST.firstOrNull { it.productId == productId }

    /** The product's currency code, or "Not Found" while the store has not listed it. */
    fun getPriceCurrency(productId: String): String = findProduct(productId)?.priceCurrencyCode ?: NOT_FOUND

    /** The product's price amount, or "Not Found" while the store has not listed it. */
    fun getProductPrice(productId: String): String = findProduct(productId)?.price ?: NOT_FOUND

    /**
     * Starts the store's purchase flow for the product on the screen that last called
     * initBillingClient. The result arrives in onPurchasesUpdated.
     */
    suspend fun purchaseProduct(productId: String, isConsumable: Boolean) = withContext(Dispatchers.Main) {
        val client = billingClient
        val activity = mActivity
        // Without a connected client or a screen, the flow cannot start, so the listener hears
        // that billing is unavailable.
        if (client == null || !client.isReady || activity == null) {
            Log.w(TAG, "purchaseProduct: billing is not connected")
            mListener?.onBillingUnavailable()
            return@withContext
        }
        val product = findProduct(productId)
        // The product is found only after initProducts has listed it.
        if (product == null) {
            Log.w(TAG, "purchaseProduct: the store does not list $productId")
            return@withContext
        }
        // The flag stays until the next purchaseProduct call for the product, and handlePurchase
        // reads it to choose consume or acknowledge.
        if (isConsumable) consumableProducts.add(productId) else consumableProducts.remove(productId)
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product.productDetails).build())
            )
            .build()
        // The flow is launched on the main thread from the bound activity. The returned code only
        // shows whether the flow started, not whether it was paid.
        val result = client.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "purchaseProduct: purchase flow not started: ${result.responseCode} ${result.debugMessage}")
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val client = billingClient ?: return
        when (billingResult.responseCode) {
            // A null list on OK does nothing.
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(client, it) }
            // For an owned product, purchases are queried again, which reports it through
            // onProductAlreadyOwn.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restorePurchases(client)
            BillingClient.BillingResponseCode.USER_CANCELED -> Log.i(TAG, "purchase canceled by the user")
            else -> Log.w(TAG, "purchase failed: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /** A purchased product is reported once the store has acknowledged (or consumed) it. */
    private fun handlePurchase(client: BillingClient, purchase: Purchase) {
        // Pending purchases are not reported until they reach the purchased state.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.i(TAG, "purchase not completed yet, state ${purchase.purchaseState}")
            return
        }
        // Consuming a purchase lets the product be bought again. Success is reported only after
        // the store confirms the consumption.
        if (purchase.products.any { it in consumableProducts }) {
            val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            client.consumeAsync(params) { result, _ ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    mListener?.onPurchasedSuccess(purchase)
                } else {
                    Log.w(TAG, "consume failed: ${result.debugMessage}")
                }
            }
        } else if (!purchase.isAcknowledged) {
            // Success is reported only after the store accepts the acknowledgment.
            acknowledge(client, purchase) { mListener?.onPurchasedSuccess(purchase) }
        } else {
            // An already acknowledged purchase is reported at once.
            mListener?.onPurchasedSuccess(purchase)
        }
    }

    private fun acknowledge(client: BillingClient, purchase: Purchase, onAcknowledged: () -> Unit) {
        // If acknowledging fails, onAcknowledged is not run and the caller hears nothing.
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params) { result ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                onAcknowledged()
            } else {
                Log.w(TAG, "acknowledge failed: ${result.debugMessage}")
            }
        }
    }
}
