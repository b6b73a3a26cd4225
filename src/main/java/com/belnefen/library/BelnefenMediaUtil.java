package com.belnefen.library;

import com.belnefen.model.BelnefenModeModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static tables of equalizer presets and DNS/SSD/HDR triples. The PRE1 to PRE3 entries are mutable
 * and shared by the whole process.
 */
public class BelnefenMediaUtil {

	// eq mode
	public final static int EQ_ON_OFF = 0;
	public final static int EQ_PRE1 = 1;
	public final static int EQ_PRE2 = 2;
	public final static int EQ_PRE3 = 3;
	public final static int EQ_FLAT = 4;
	public final static int EQ_CLASSICAL = 5;
	public final static int EQ_JAZZ = 6;
	public final static int EQ_POP = 7;
	public final static int EQ_ROCK = 8;
	public final static int EQ_BASS_BOOSTER = 9;
	public final static int EQ_TREBLE_BOOSTER = 10;
	public final static int EQ_TREBLE_REDUCER = 11;
	public final static int EQ_DEFAULT = 81;
	/**
	 * getCurrentEqStatus returns this when no table matches. EQ_ON_OFF and EQ_DEFAULT are in no
	 * switch case, so getDynamicEq returns DEFAULT_VALUE for them.
	 */
	public final static int EQ_CUSTOME = -1;
	
	// eq mode DNS/SSD/HDR
	public final static int MODE_SPEECH = 0;
	public final static int MODE_HIFI = 1;
	public final static int MODE_DYNAMIC = 2;
	public final static int MODE_PLEASANT = 3;
	/**
	 * Mode numbers differ from the EQ numbers: MODE_PRE1 is 4 while EQ_PRE1 is 1.
	 */
	public final static int MODE_PRE1 = 4;
	public final static int MODE_PRE2 = 5;
	public final static int MODE_PRE3 = 6;
	public final static int MODE_BYPASS = 7;
	public final static int MODE_CUSTOME = -1;

	// eq mode DNS/SSD/HDR values
	public final static int MODE_SPEECH_DNS = 2;
	public final static int MODE_SPEECH_SSD = 2;
	public final static int MODE_SPEECH_HDR = 1;
	public final static int MODE_HIFI_DNS = 3;
	public final static int MODE_HIFI_SSD = 3;
	public final static int MODE_HIFI_HDR = 2;
	public final static int MODE_DYNAMIC_DNS = 5;
	public final static int MODE_DYNAMIC_SSD = 4;
	public final static int MODE_DYNAMIC_HDR = 6;
	public final static int MODE_PLEASANT_DNS = 7;
	public final static int MODE_PLEASANT_SSD = 5;
	public final static int MODE_PLEASANT_HDR = 9;
	/**
	 * getSettingMode returns the -1 triple for unknown modes, and getCurrentModeStatus maps it
	 * back to MODE_CUSTOME.
	 */
	public final static int MODE_DEFAULT_DNS = -1;
	public final static int MODE_DEFAULT_SSD = -1;
	public final static int MODE_DEFAULT_HDR = -1;
	
	/**
	 * These start at zero, the same as the bypass triple, so an unset preset is reported as
	 * MODE_BYPASS.
	 */
	private static int MODE_PRE1_DNS = 0;
	private static int MODE_PRE1_SSD = 0;
	private static int MODE_PRE1_HDR = 0;
	private static int MODE_PRE2_DNS = 0;
	private static int MODE_PRE2_SSD = 0;
	private static int MODE_PRE2_HDR = 0;
	private static int MODE_PRE3_DNS = 0;
	private static int MODE_PRE3_SSD = 0;
	private static int MODE_PRE3_HDR = 0;

	/**
	 * These are public and non-final, so bypass detection follows any outside change.
	 */
	public static int MODE_BYPASS_DNS = 0;
	public static int MODE_BYPASS_SSD = 0;
	public static int MODE_BYPASS_HDR = 0;
	
	// eq values
	public final static float[]	DEFAULT_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
	
	public final static float[]	FLAT_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
	
	public final static float[]	CLASSICAL_VALUE	=	{0.0f,2.8f,2.3f,1.7f,1.5f,-1.0f,-1.0f,0.0f,1.4f,2.1f,2.3f};

	public final static float[]	JAZZ_VALUE = {0.0f,2.5f,1.7f,0.8f,1.4f,-1.0f,-1.0f,0.0f,0.8f,1.8f,2.3f};

	public final static float[]	POP_VALUE =	{0.0f,-1.0f,-0.8f,-0.1f,1.2f,2.4f,2.4f,1.2f,0.0f,-0.8f,-1.0f};

	public final static float[]	ROCK_VALUE = {0.0f,3.2f,2.5f,1.8f,0.9f,-0.4f,-0.7f,0.3f,1.5f,2.2f,2.7f};

	public final static float[]	BB_VALUE = {0.0f,3.5f,2.6f,2.2f,1.5f,0.7f,0.0f, 0.0f,0.0f,0.0f,0.0f};

	public final static float[]	TB_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.7f,1.5f,2.2f,2.6f,3.4f};

	public final static float[]	TR_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,-0.9f,-1.8f,-2.4f,-2.8f,-3.6f};
	
	/**
	 * These arrays are filled in place by setEqPre*. getDynamicEq hands out the arrays themselves,
	 * so a caller that writes into one changes the preset.
	 */
	private static float[]	PRE1_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
	private static float[]	PRE2_VALUE	= {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
	private static float[] PRE3_VALUE = {0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f};
	
	/**
	 * This is index-parallel to EQ_VALUE, and the order decides ties: an all-zero curve matches
	 * FLAT first and is reported as EQ_FLAT.
	 */
	private static final int[] EQ_TYPE = {
		EQ_FLAT, EQ_CLASSICAL, EQ_JAZZ, EQ_POP, EQ_ROCK, EQ_BASS_BOOSTER, 
		EQ_TREBLE_BOOSTER, EQ_TREBLE_REDUCER, EQ_DEFAULT, EQ_PRE1, EQ_PRE2,
		EQ_PRE3
	};
	
	/**
	 * This holds the same array objects, so in-place preset updates are seen here.
	 */
	private static final ArrayList<float[]> EQ_VALUE = new ArrayList<float[]>(
			Arrays.asList( 
					FLAT_VALUE, CLASSICAL_VALUE, JAZZ_VALUE, POP_VALUE, ROCK_VALUE, BB_VALUE, 
					TB_VALUE, TR_VALUE, DEFAULT_VALUE, PRE1_VALUE, PRE2_VALUE, PRE3_VALUE 
				)
			);

	/**
	* @method public static BelnefenModeModel getSettingMode(int mode)
	* @summary eq 모드 종류 선택값(DNS, SSD, HDR)
	* @param (int mode)eq 모드 상태값
	* @return (BelnefenModeModel)선택된 모드 설정값
	*/		
	public static BelnefenModeModel getSettingMode(int mode) {
		BelnefenModeModel modeModel = new BelnefenModeModel();
		
		switch(mode) {
		case MODE_SPEECH:
			modeModel.DNS = MODE_SPEECH_DNS;
			modeModel.SSD = MODE_SPEECH_SSD;
			modeModel.HDR = MODE_SPEECH_HDR;
			break;
		case MODE_HIFI:
			modeModel.DNS = MODE_HIFI_DNS;
			modeModel.SSD = MODE_HIFI_SSD;
			modeModel.HDR = MODE_HIFI_HDR;
			break;
		case MODE_DYNAMIC:
			modeModel.DNS = MODE_DYNAMIC_DNS;
			modeModel.SSD = MODE_DYNAMIC_SSD;
			modeModel.HDR = MODE_DYNAMIC_HDR;
			break;
		case MODE_PLEASANT:
			modeModel.DNS = MODE_PLEASANT_DNS;
			modeModel.SSD = MODE_PLEASANT_SSD;
			modeModel.HDR = MODE_PLEASANT_HDR;
			break;
		case MODE_PRE1:
			modeModel.DNS = MODE_PRE1_DNS;
			modeModel.SSD = MODE_PRE1_SSD;
			modeModel.HDR = MODE_PRE1_HDR;
			break;
		case MODE_PRE2:
			modeModel.DNS = MODE_PRE2_DNS;
			modeModel.SSD = MODE_PRE2_SSD;
			modeModel.HDR = MODE_PRE2_HDR;
			break;
		case MODE_PRE3:
			modeModel.DNS = MODE_PRE3_DNS;
			modeModel.SSD = MODE_PRE3_SSD;
			modeModel.HDR = MODE_PRE3_HDR;
			break;
		case MODE_BYPASS:
			modeModel.DNS = MODE_BYPASS_DNS;
			modeModel.SSD = MODE_BYPASS_SSD;
			modeModel.HDR = MODE_BYPASS_HDR;
			break;
		default:
			modeModel.DNS = MODE_DEFAULT_DNS;
			modeModel.SSD = MODE_DEFAULT_SSD;
			modeModel.HDR = MODE_DEFAULT_HDR;
		}
		
		return modeModel;
	}

	/**
	* @method public static float[] getDynamicEq(int type)
	* @summary eq 모드 종류 선택값
	* @param (int type) eq 모드 상태값
	* @return (float[])선택된 모드 설정값
	*/		
	public static float[] getDynamicEq(int type)	{
		float[]	eq;
		
		// The shared array is returned, not a copy.
		switch(type) {
		case EQ_PRE1:
			eq = PRE1_VALUE;
			break;
		case EQ_PRE2:
			eq = PRE2_VALUE;
			break;
		case EQ_PRE3:
			eq = PRE3_VALUE;
			break;
		case EQ_FLAT:
			eq = FLAT_VALUE;
			break;
		case EQ_CLASSICAL:
			eq = CLASSICAL_VALUE;
			break;
		case EQ_JAZZ:
			eq = JAZZ_VALUE;
			break;
		case EQ_POP:
			eq = POP_VALUE;
			break;
		case EQ_ROCK:
			eq = ROCK_VALUE;
			break;
		case EQ_BASS_BOOSTER:
			eq = BB_VALUE;
			break;
		case EQ_TREBLE_BOOSTER:
			eq = TB_VALUE;
			break;
		case EQ_TREBLE_REDUCER:
			eq = TR_VALUE;
			break;
		default:
			eq = DEFAULT_VALUE;
		}
		
		return eq;
	}
	
	/**
	* @method public static void setModePre1(int dns, int ssd, int hdr)
	* @summary Pre 1 모드 정보 설정
	* @param (int dns, int ssd, int hdr) DNS,SSD,HDR 정보 
	*/		
	public static void setModePre1(int dns, int ssd, int hdr) {
		MODE_PRE1_DNS = dns;
		MODE_PRE1_SSD = ssd;
		MODE_PRE1_HDR = hdr;
	}

	/**
	* @method public static void setModePre2(int dns, int ssd, int hdr)
	* @summary Pre 2 모드 정보 설정
	* @param (int dns, int ssd, int hdr) DNS,SSD,HDR 정보 
	*/		
	public static void setModePre2(int dns, int ssd, int hdr) {
		MODE_PRE2_DNS = dns;
		MODE_PRE2_SSD = ssd;
		MODE_PRE2_HDR = hdr;
	}

	/**
	* @method public static void setModePre3(int dns, int ssd, int hdr)
	* @summary Pre 3 모드 정보 설정
	* @param (int dns, int ssd, int hdr) DNS,SSD,HDR 정보 
	*/		
	public static void setModePre3(int dns, int ssd, int hdr) {
		MODE_PRE3_DNS = dns;
		MODE_PRE3_SSD = ssd;
		MODE_PRE3_HDR = hdr;
	}

	/**
	* @method public static void setEqPre1(float[] eq)
	* @summary Pre 1 모드 Equalizer 정보 설정
	* @param (float[] eq) pre 1 eq정보 
	*/		
	public static void setEqPre1(float[] eq) { 
		// The values are copied rather than the reference replaced, so EQ_VALUE stays in sync. eq
		// needs at least 11 entries, or the copy throws partway. Any extra entries are ignored.
		for(int i = 0; i < PRE1_VALUE.length; i++)
			PRE1_VALUE[i] = eq[i];
	}

	/**
	* @method public static void setEqPre2(float[] eq)
	* @summary Pre 2 모드 Equalizer 정보 설정
	* @param (float[] eq) pre 2 eq정보 
	*/		
	public static void setEqPre2(float[] eq) {
		for(int i = 0;  i < PRE2_VALUE.length; i++)
			PRE2_VALUE[i] = eq[i];
	}

	/**
	* @method public static void setEqPre3(float[] eq)
	* @summary Pre 3 모드 Equalizer 정보 설정
	* @param (float[] eq) pre 3 eq정보 
	*/		
	public static void setEqPre3(float[] eq) {
		for(int i = 0;  i < PRE3_VALUE.length; i++)
			PRE3_VALUE[i] = eq[i];
	}

	/**
	* @method public static int getCurrentModeStatus(BelnefenModeModel mode)
	* @summary EQmode 설정값 return
	* @param (BelnefenModeModel mode)eq 모드 상태값
	* @return (int) eq 모드 설정값
	*/		
	public static int getCurrentModeStatus(BelnefenModeModel mode) {
		// The check order matters. A preset whose triple equals a fixed mode reports that mode, so
		// setModePre1(3, 3, 2) then reads as MODE_HIFI. The starting 1 is always overwritten.
		int retStatus = 1;
		
		if(mode.DNS == MODE_BYPASS_DNS && 
				mode.SSD == MODE_BYPASS_SSD &&
				mode.HDR == MODE_BYPASS_HDR) {
			retStatus = MODE_BYPASS;
		} else if(mode.DNS == MODE_SPEECH_DNS && 
				mode.SSD == MODE_SPEECH_SSD &&
				mode.HDR == MODE_SPEECH_HDR) {
			retStatus = MODE_SPEECH;
		} else if(mode.DNS == MODE_HIFI_DNS && 
				mode.SSD == MODE_HIFI_SSD &&
				mode.HDR == MODE_HIFI_HDR) {
			retStatus = MODE_HIFI;
		} else if(mode.DNS == MODE_DYNAMIC_DNS && 
				mode.SSD == MODE_DYNAMIC_SSD &&
				mode.HDR == MODE_DYNAMIC_HDR) {
			retStatus = MODE_DYNAMIC;
		} else if(mode.DNS == MODE_PLEASANT_DNS && 
				mode.SSD == MODE_PLEASANT_SSD &&
				mode.HDR == MODE_PLEASANT_HDR) {
			retStatus = MODE_PLEASANT;
		} else if(mode.DNS == MODE_DEFAULT_DNS && 
				mode.SSD == MODE_DEFAULT_SSD &&
				mode.HDR == MODE_DEFAULT_HDR) {
			retStatus = MODE_CUSTOME;
		} else if(mode.DNS == MODE_PRE1_DNS && 
				mode.SSD == MODE_PRE1_SSD &&
				mode.HDR == MODE_PRE1_HDR) {
			retStatus = MODE_PRE1;
		} else if(mode.DNS == MODE_PRE2_DNS && 
				mode.SSD == MODE_PRE2_SSD &&
				mode.HDR == MODE_PRE2_HDR) {
			retStatus = MODE_PRE2;
		} else if(mode.DNS == MODE_PRE3_DNS && 
				mode.SSD == MODE_PRE3_SSD &&
				mode.HDR == MODE_PRE3_HDR) {
			retStatus = MODE_PRE3;
		} else {
			retStatus = MODE_CUSTOME;
		}
		
		return retStatus;
	}

	/**
	* @method public static int getCurrentEqStatus(float[] currentEq)
	* @summary Get Equalizer mode return
	* @param (float[] currentEq) 현재 Equalizer 정보
	* @return (int)eq 모드
	*/		
	public static int getCurrentEqStatus(float[] currentEq) {
		int retStatus = EQ_CUSTOME;
		
		// The first match wins. A matching user preset is reported as its EQ_PRE value only if no
		// built-in table matches first.
		for(int i = 0; i < EQ_VALUE.size(); i++) {
			if(checkEqual(currentEq, EQ_VALUE.get(i))) {
				retStatus = EQ_TYPE[i];
				break;
			}
		}
		
		return retStatus;
	}

	/**
	 * Floats are compared with exact ==, so slightly rounded values do not match. Only origin's
	 * length is checked, so target must be at least as long.
	 */
	private static boolean checkEqual(float[] origin, float[] target) {
		boolean retCheck = true;
		
		for(int i = 0; i < origin.length; i++) {
			if(origin[i] != target[i]) {
				retCheck = false;
				break;
			}
		}
		
		return retCheck;
	}
}
