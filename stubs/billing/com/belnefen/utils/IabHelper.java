/*
 * Stand-in for the store's in-app billing helper (IabHelper of the in-app billing sample code).
 * There is no store here: setup succeeds, the inventory holds no purchase and every purchase flow
 * ends with a failure result, so nothing is ever paid. Only the members BillingUtil calls.
 */
package com.belnefen.utils;

import android.app.Activity;
import android.content.Context;

public class IabHelper {

	// result codes as the store's billing helper numbers them
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	// the inventory is always empty: no purchase
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				new Inventory());
	}

	// no store to buy from: the flow ends unpaid
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable."), null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing unavailable."));
	}

	public void dispose() {
	}
}
