/*
 * Stand-in for the store's in-app billing helper: the inventory of owned items (Inventory of the
 * in-app billing sample code). The stand-in store owns nothing, so it holds no purchase.
 */
package com.belnefen.utils;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
