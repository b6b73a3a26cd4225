/*
 * Wraps an in-app billing helper kept in a static field. create builds the helper and starts
 * setup; a failed setup releases it at once, and a successful one runs queryInventory.
 * queryInventory marks each owned pack and releases the helper once both flags are true.
 * purchaseFlow launches a purchase, sets the matching flag, consumes the purchase and notifies the
 * activity. create must run first: once finish has nulled the helper, purchaseFlow returns false.
 * The remaining methods store per-pack markers in cached default shared preferences.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnefen.audio.PlayerActivity;

import java.util.ArrayList;

public class BillingUtil {

	/**
	 * Shared by every billing method; null before create and after finish.
	 */
	private static IabHelper mHelper;
	private static final int RC_REQUEST = 10001;
	
	public static final String PREF_PLAY_BILL_ID = "play_control_pack3";
	/**
	 * Starts true and is never set false in this class. Only the inventory query or a finished
	 * purchase writes it again.
	 */
	public static boolean isPlayControlPack=true;
	public static final int TYPE_PLAY_CONTROL=10;
	
	public static final String PREF_SOUND_BILL_ID = "sound_control_pack";
	public static boolean isSoundControlPack=true;
	public static final int TYPE_SOUND_CONTROL=11;

	/**
	 * Filled on the first getSetting call; the bill setters and getters all go through it.
	 */
	public static SharedPreferences mSharedPref = null;

	private static final String base64EncodedPublicKey =	"YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/**
	 * Setup runs asynchronously, so this returns before the helper is usable.
	 */
	public static void create(Context mContext){
		mHelper = new IabHelper(mContext, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) 
				{
				finish();
				return;
				}

				queryInventory();
			}
		});
	}

	public static IabHelper getHelper(){
		return mHelper;
	}
	
	public static void queryInventory(){
		ArrayList<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(PREF_PLAY_BILL_ID);
		additionalSkuList.add(PREF_SOUND_BILL_ID);


		IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(IabResult result,Inventory inventory) {

				// A failed query leaves both flags unchanged and keeps the helper alive.
				if(result.isFailure()){
					return;
				}
				else {

					boolean check;

					// A missing purchase does not clear a flag; only an owned one sets it.
					check = inventory.hasPurchase(PREF_PLAY_BILL_ID);
					if(check){
						isPlayControlPack = true;
					}

					check = inventory.hasPurchase(PREF_SOUND_BILL_ID);
					if(check){
						isSoundControlPack = true;
					}

					// nothing left to buy, release the billing helper
					if(isPlayControlPack && isSoundControlPack){
						finish();
					}

				}
			}
		};

		// Needs a live helper; create calls this only after setup succeeded.
		mHelper.queryInventoryAsync(mQueryFinishedListener);
	}//queryInventory
	
	/**
	 * Returns false only when there is no helper. True means the flow was launched; the purchase
	 * outcome arrives later in the listener.
	 */
	public static boolean purchaseFlow(final PlayerActivity activity, int type){
		
		boolean checkPurchase = false;
		
		if(mHelper == null)
			return checkPurchase;
		
		String payload = "";
		          
		// Any type other than TYPE_PLAY_CONTROL selects the sound pack, so 11 and every unknown
		// value buy the sound pack.
		final String sku = (type == TYPE_PLAY_CONTROL) ? PREF_PLAY_BILL_ID : PREF_SOUND_BILL_ID;
		
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				
				result.isSuccess();
			}
		};
		
		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
			@Override
			public void onIabPurchaseFinished(IabResult result,Purchase purchase)
			{
				
				// On failure, no flag changes, nothing is consumed and the activity is not told.
				if (result.isFailure()) {
					return;
				}
				
				if(purchase.getSku().equals(PREF_PLAY_BILL_ID)){
					isPlayControlPack = true;
				}
				else if(purchase.getSku().equals(PREF_SOUND_BILL_ID)){
					isSoundControlPack = true;
				}

	            // The flag is already set before consumption finishes, and the consume listener
	            // does not act on its result.
	            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				
				activity.completePurchase();
			}
		};

		mHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
		
		checkPurchase = true;

		return checkPurchase;
	}//purchaseFlow
	
	/**
	 * Calling it again after the helper is released does nothing.
	 */
	public static void finish(){
		if (mHelper != null){
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	public static void checkBillingService(){
		
	}
	
	public static SharedPreferences getSetting(Context context){
		
		// Only the first context is used; later ones are ignored once the cache is set.
		if (mSharedPref == null){
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		return mSharedPref;
	}
	
	public static void setPlayBill(Context context){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		// Stores 10, the same value as TYPE_PLAY_CONTROL. getPlayBill then returns 10, or -9 when
		// nothing is stored.
		editor.putInt(PREF_PLAY_BILL_ID, 10);
		editor.commit();
	}
	
	public static void removePlayBill(Context context){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.remove(PREF_PLAY_BILL_ID);
		editor.commit();
	}
	
	public static void setSoundBill(Context context){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		// Stores 11, matching TYPE_SOUND_CONTROL; getSoundBill returns -9 when the key is absent.
		editor.putInt(PREF_SOUND_BILL_ID, 11);
		editor.commit();
	}
	
	public static void removeSoundBill(Context context){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.remove(PREF_SOUND_BILL_ID);
		editor.commit();
	}
	
	public static int getPlayBill(Context context){
		
		return getSetting(context).getInt(PREF_PLAY_BILL_ID, -9);
	}
	
	public static int getSoundBill(Context context){
		
		return getSetting(context).getInt(PREF_SOUND_BILL_ID, -9);
	}
}//class BillingUtil
