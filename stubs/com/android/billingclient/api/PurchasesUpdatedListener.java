// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener, written for this build: told
// about purchases made through a purchase flow (purchases may be null).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
