/*
 * Persists playback and sound settings in the default shared preferences, cached in a static
 * field. The last-played MediaBuilder is split into one key per field, with its condition
 * arguments encoded into a comma list. getMediabuilder rebuilds it and returns null when no type
 * is stored. Equalizer values are 11 floats (index 0 is the preamp, indices 1 to 10 are bands),
 * modes are three ints, and presets are comma-joined strings under a caller-given key. Every
 * setter calls commit, which writes synchronously.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.belnefen.constants.MediaConstants;
import com.belnefen.library.BelnefenMediaUtil;
import com.belnefen.media.MediaBuilder;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class MediaSharedPreference {

	/**
	 * Filled from the first context passed to getSetting and reused for all later calls.
	 */
	public static SharedPreferences mSharedPref = null;

	/**
	 * Keys for the MediaBuilder fields. The type key also marks whether a builder is stored at
	 * all.
	 */
	public static final String PREF_KEY_TYPE = "belnefen_type";
	public static final String PREF_KEY_LKEY = "belnefen_lkey";
	public static final String PREF_KEY_SKEY = "belnefen_skey";
	public static final String PREF_KEY_KEYCOLUMN = "belnefen_keycolumn";
	public static final String PREF_KEY_LEXTRAARG = "belnefen_lextraarg";
	public static final String PREF_KEY_SHUFFLE = "belnefen_shuffle";
	public static final String PREF_KEY_TITLE = "belnefen_title";
	public static final String PREF_KEY_EXESCREEN = "belnefen_exescreen";
	public static final String PREF_KEY_ARGS = "belnefen_args";
	
	
	public static final String PREF_EQ_TYPE = "belnefen_eq_type";
	public static final String PREF_DNS_TYPE = "belnefen_dns_type";
	
	public static final String PREF_KEY_EQ_PREAMP = "belnefen_eq_preamp";
	public static final String PREF_KEY_EQ_01 = "belnefen_eq_01";
	public static final String PREF_KEY_EQ_02 = "belnefen_eq_02";
	public static final String PREF_KEY_EQ_03 = "belnefen_eq_03";
	public static final String PREF_KEY_EQ_04 = "belnefen_eq_04";
	public static final String PREF_KEY_EQ_05 = "belnefen_eq_05";
	public static final String PREF_KEY_EQ_06 = "belnefen_eq_06";
	public static final String PREF_KEY_EQ_07 = "belnefen_eq_07";
	public static final String PREF_KEY_EQ_08 = "belnefen_eq_08";
	public static final String PREF_KEY_EQ_09 = "belnefen_eq_09";
	public static final String PREF_KEY_EQ_10 = "belnefen_eq_10";
	
	public static final String PREF_KEY_EQ_STATUS = "belnefen_eq_status";
	
	public static final String PREF_KEY_MODE_DNS = "belnefen_mode_dns";
	public static final String PREF_KEY_MODE_SSD = "belnefen_mode_ssd";
	public static final String PREF_KEY_MODE_HDR = "belnefen_mode_hdr";
	
	public static final String PREF_KEY_MODE_PRE1 = "belnefen_mode_pre1";
	public static final String PREF_KEY_MODE_PRE2 = "belnefen_mode_pre2";
	public static final String PREF_KEY_MODE_PRE3 = "belnefen_mode_pre3";
	
	public static final String PREF_KEY_EQ_PRE1 = "belnefen_eq_pre1";
	public static final String PREF_KEY_EQ_PRE2 = "belnefen_eq_pre2";
	public static final String PREF_KEY_EQ_PRE3 = "belnefen_eq_pre3";
	
	public static SharedPreferences getSetting(Context context){
		
		if (mSharedPref == null){
			mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		}
		
		return mSharedPref;
	}
	
	/**
	 * Each builder getter is written under its own key. For example, args {"a,b","c"} become
	 * "a%2Cb,c,", and getMediabuilder splits them back into "a,b" and "c".
	 */
	public static void setMediabuilder(Context context,MediaBuilder builder){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.putInt(PREF_KEY_TYPE, builder.getType());
		editor.putLong(PREF_KEY_LKEY, builder.getLKey());
		editor.putString(PREF_KEY_SKEY, builder.getSKey());
		editor.putString(PREF_KEY_KEYCOLUMN, builder.getKeyColumn());
		editor.putLong(PREF_KEY_LEXTRAARG, builder.getLExtraArg());
		editor.putBoolean(PREF_KEY_SHUFFLE, builder.getIsShuffle());
		editor.putString(PREF_KEY_TITLE, builder.getTitle());
		editor.putInt(PREF_KEY_EXESCREEN, builder.getExeScreen());
		
		StringBuilder sb = null;
		String[] args = builder.getConditionArgs();
		if (args != null){
			sb = new StringBuilder();
			for (int i=0;i<args.length;i++){
				// encoded, so that a comma or an empty argument survives the restore
				sb.append(Uri.encode(args[i])).append(",");
			}
			editor.putString(PREF_KEY_ARGS, sb.toString());
		}else{
			// Putting null removes the key, so getMediabuilder reads the sentinel default and
			// restores null arguments.
			editor.putString(PREF_KEY_ARGS, null);
		}
		
		editor.commit();
	}
	
	public static void setEQTypeValue(Context context, int value){

		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.putInt(PREF_EQ_TYPE, value);
		editor.commit();
	}
	
	public static int getEQTypeValue(Context context){
		
		// Falls back to EQ_DEFAULT when no type was ever saved.
		return getSetting(context).getInt(PREF_EQ_TYPE, BelnefenMediaUtil.EQ_DEFAULT);
	}
	
	public static void setDnsTypeValue(Context context, int value){

		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.putInt(PREF_DNS_TYPE, value);
		editor.commit();
	}
	
	public static int getDnsTypeValue(Context context){
		
		// Falls back to MODE_PLEASANT when nothing was saved.
		return getSetting(context).getInt(PREF_DNS_TYPE, BelnefenMediaUtil.MODE_PLEASANT);
	}
	
	public static void setModeValue(Context context, int dns, int ssd, int hdr){
		
		SharedPreferences.Editor editor = getSetting(context).edit();
		
		editor.putInt(PREF_KEY_MODE_DNS, dns);
		editor.putInt(PREF_KEY_MODE_SSD, ssd);
		editor.putInt(PREF_KEY_MODE_HDR, hdr);
		
		editor.commit();
	}
	
	/**
	 * Returns {dns, ssd, hdr}; each slot falls back separately to its pleasant default.
	 */
	public static int[] getModeValue(Context context){
		
		SharedPreferences pref = getSetting(context);
		
		int[] value = new int[3];
		
		value[0] = pref.getInt(PREF_KEY_MODE_DNS, BelnefenMediaUtil.MODE_PLEASANT_DNS);
		value[1] = pref.getInt(PREF_KEY_MODE_SSD, BelnefenMediaUtil.MODE_PLEASANT_SSD);
		value[2] = pref.getInt(PREF_KEY_MODE_HDR, BelnefenMediaUtil.MODE_PLEASANT_HDR);
		
		return value;
	}
	
	// stored as "dns,ssd,hdr"
	public static void setModePre(Context context,String key, int dns, int ssd, int hdr){
		
		SharedPreferences.Editor editor = getSetting(context).edit();
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(dns).append(",").append(ssd).append(",").append(hdr);
		
		// Any key works, as long as getModePre reads the same key back.
		editor.putString(key, sb.toString());
		
		editor.commit();
	}
	
	/**
	 * Each value is followed by a comma; for example, {0.0, 1.5} becomes "0.0,1.5,". getEqPre
	 * parses exactly 11 tokens, so a shorter array stored here makes nextToken throw there.
	 */
	public static void setEqPre(Context context,String key, float[] value){
		
		SharedPreferences.Editor editor = getSetting(context).edit();
		
		StringBuilder sb = new StringBuilder();
		
		for (int i=0;i<value.length;i++){
			sb.append(value[i]).append(",");
		}
		
		editor.putString(key, sb.toString());
		
		editor.commit();
	}
	
	/**
	 * An absent key yields {0, 0, 0}, the Java array defaults, and not the pleasant defaults that
	 * getModeValue uses.
	 */
	public static int[] getModePre(Context context,String key){
		
		SharedPreferences pref = getSetting(context);
		
		String value = pref.getString(key, MediaConstants.INVALID_STRING_DATA);
		
		int[] reValue = new int[3];
		
		if (!value.equals(MediaConstants.INVALID_STRING_DATA)){
			StringTokenizer st = new StringTokenizer(value, ",");
			
			// Exactly three tokens are expected; a string with fewer makes nextToken throw.
			reValue[0] = Integer.parseInt(st.nextToken());
			reValue[1] = Integer.parseInt(st.nextToken());
			reValue[2] = Integer.parseInt(st.nextToken());
		}
		
		return reValue;
	}
	
	public static float[] getEqPre(Context context,String key){
		
		SharedPreferences pref = getSetting(context);
		
		String value = pref.getString(key, MediaConstants.INVALID_STRING_DATA);
		
		// Cloned so that parsing into the result cannot change the shared default array. An absent
		// key returns this copy unchanged.
		float[] reValue = BelnefenMediaUtil.DEFAULT_VALUE.clone();
		
		if (!value.equals(MediaConstants.INVALID_STRING_DATA)){
			StringTokenizer st = new StringTokenizer(value, ",");
			
			// StringTokenizer skips the trailing comma that setEqPre writes, so 11 values give
			// exactly 11 tokens.
			for (int i=0; i < 11; i++){
				reValue[i] = Float.parseFloat(st.nextToken());
			}
		}
		
		return reValue;
	}
	
	/**
	 * Needs at least 11 entries: index 0 is the preamp and 1 to 10 are the bands. A shorter array
	 * throws before anything is committed.
	 */
	public static void setEqValue(Context context, float[] value){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.putFloat(PREF_KEY_EQ_PREAMP, value[0]);
		
		editor.putFloat(PREF_KEY_EQ_01, value[1]);
		editor.putFloat(PREF_KEY_EQ_02, value[2]);
		editor.putFloat(PREF_KEY_EQ_03, value[3]);
		editor.putFloat(PREF_KEY_EQ_04, value[4]);
		editor.putFloat(PREF_KEY_EQ_05, value[5]);
		editor.putFloat(PREF_KEY_EQ_06, value[6]);
		editor.putFloat(PREF_KEY_EQ_07, value[7]);
		editor.putFloat(PREF_KEY_EQ_08, value[8]);
		editor.putFloat(PREF_KEY_EQ_09, value[9]);
		editor.putFloat(PREF_KEY_EQ_10, value[10]);
		
		editor.commit();
	}
	
	/**
	 * Each slot falls back to its own DEFAULT_VALUE entry, so a partly stored set mixes saved and
	 * default values.
	 */
	public static float[] getEqValue(Context context) {
		
		SharedPreferences pref = getSetting(context);
		
		float[] value = new float[11];
		
		value[0] = pref.getFloat(PREF_KEY_EQ_PREAMP, BelnefenMediaUtil.DEFAULT_VALUE[0]);
		
		value[1] = pref.getFloat(PREF_KEY_EQ_01, BelnefenMediaUtil.DEFAULT_VALUE[1]);
		value[2] = pref.getFloat(PREF_KEY_EQ_02, BelnefenMediaUtil.DEFAULT_VALUE[2]);
		value[3] = pref.getFloat(PREF_KEY_EQ_03, BelnefenMediaUtil.DEFAULT_VALUE[3]);
		value[4] = pref.getFloat(PREF_KEY_EQ_04, BelnefenMediaUtil.DEFAULT_VALUE[4]);
		value[5] = pref.getFloat(PREF_KEY_EQ_05, BelnefenMediaUtil.DEFAULT_VALUE[5]);
		value[6] = pref.getFloat(PREF_KEY_EQ_06, BelnefenMediaUtil.DEFAULT_VALUE[6]);
		value[7] = pref.getFloat(PREF_KEY_EQ_07, BelnefenMediaUtil.DEFAULT_VALUE[7]);
		value[8] = pref.getFloat(PREF_KEY_EQ_08, BelnefenMediaUtil.DEFAULT_VALUE[8]);
		value[9] = pref.getFloat(PREF_KEY_EQ_09, BelnefenMediaUtil.DEFAULT_VALUE[9]);
		value[10] = pref.getFloat(PREF_KEY_EQ_10, BelnefenMediaUtil.DEFAULT_VALUE[10]);
		
		return value;
	}
	
	public static void setEqStatus(Context context, boolean status){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.putBoolean(PREF_KEY_EQ_STATUS, status);
		
		editor.commit();
	}
	
	public static boolean getEqStatus(Context context){
		
		// The equalizer counts as on when the status was never saved.
		return getSetting(context).getBoolean(PREF_KEY_EQ_STATUS, true);
	}
	
	/**
	 * Returns null unless setMediabuilder has run since the last removeMediabuilder.
	 */
	public static MediaBuilder getMediabuilder(Context context){
		
		MediaBuilder builder = null;
		
		SharedPreferences pref = getSetting(context);
		
		if (pref.getInt(PREF_KEY_TYPE, MediaConstants.INVALID_INT_DATA) != MediaConstants.INVALID_INT_DATA){
		
			// The sentinel default is returned when no argument key exists, for example after null
			// arguments were saved.
			String storedArgs = pref.getString(PREF_KEY_ARGS, MediaConstants.INVALID_STRING_DATA);
			ArrayList<String> args = new ArrayList<String>();
			
			if ((!storedArgs.equals(MediaConstants.INVALID_STRING_DATA)) && (storedArgs != null)){
				
				// every argument ends with a comma, so the piece after the last one is left out
				String[] tokens = storedArgs.split(",", -1);
				
				for (int i = 0; i < tokens.length - 1; i++){
					args.add(Uri.decode(tokens[i]));
				}
			}
			
			String[] conditionArgs =  null;
			// An empty list becomes null. A saved empty array is stored as "", splits to one piece
			// and is skipped by the loop, so it also comes back as null.
			if (args.size() > 0){
				conditionArgs = args.toArray(new String[args.size()]); 
			}
					
			// Each field is read with its sentinel default. The type is read again here, but the
			// check above guarantees it is set.
			builder = new MediaBuilder.Builder()
					   .type(pref.getInt(PREF_KEY_TYPE, MediaConstants.INVALID_INT_DATA))
					   .lKey(pref.getLong(PREF_KEY_LKEY, MediaConstants.INVALID_LONG_DATA))
					   .sKey(pref.getString(PREF_KEY_SKEY, MediaConstants.INVALID_STRING_DATA))
					   .keyColumn(pref.getString(PREF_KEY_KEYCOLUMN, MediaConstants.INVALID_STRING_DATA))
					   .lExtraArg(pref.getLong(PREF_KEY_LEXTRAARG, MediaConstants.INVALID_LONG_DATA))
					   .isShuffle(pref.getBoolean(PREF_KEY_SHUFFLE, false))
					   .title(pref.getString(PREF_KEY_TITLE, MediaConstants.INVALID_STRING_DATA))
					   .exeScreen(pref.getInt(PREF_KEY_EXESCREEN, MediaConstants.INVALID_INT_DATA))
					   .conditionArgs(conditionArgs)
					   .build();
		}
		
		return builder;
	}
	
	/**
	 * Removing the type key alone makes getMediabuilder return null afterwards.
	 */
	public static void removeMediabuilder(Context context){
		
		SharedPreferences.Editor editor = getSetting(context).edit();

		editor.remove(PREF_KEY_TYPE);
		editor.remove(PREF_KEY_LKEY);
		editor.remove(PREF_KEY_SKEY);
		editor.remove(PREF_KEY_KEYCOLUMN);
		editor.remove(PREF_KEY_LEXTRAARG);
		editor.remove(PREF_KEY_SHUFFLE);
		editor.remove(PREF_KEY_TITLE);

		editor.commit();
	}


}
