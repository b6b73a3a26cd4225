/*
 * Stand-in for the store's in-app billing helper: one purchase (Purchase of the in-app billing
 * sample code). The stand-in store never makes one; only the member BillingUtil reads.
 */
package com.belnefen.utils;

public class Purchase {
	private String mSku;

	public String getSku() {
		return mSku;
	}
}
