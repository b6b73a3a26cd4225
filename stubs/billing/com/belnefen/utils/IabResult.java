/*
 * Stand-in for the store's in-app billing helper: the result of a billing operation (IabResult of
 * the in-app billing sample code). Only the members BillingUtil and the IabHelper stand-in use.
 */
package com.belnefen.utils;

public class IabResult {
	private final int mResponse;

	public IabResult(int response, String message) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
