// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener, written for this
// build: receives the answer to an acknowledgement.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
