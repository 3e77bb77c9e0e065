package com.elvotia.app.inapp

import com.android.billingclient.api.ProductDetails

/**
 * A product the store lists for the app, with its price split into currency code and amount
 * (e.g. "USD" and "4.99").
 */
data class DaoProducts(
    val productId: String,
    val priceCurrencyCode: String,
    val price: String,
    val productDetails: ProductDetails,
)
