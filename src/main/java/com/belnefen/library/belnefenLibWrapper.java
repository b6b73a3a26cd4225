/*
 * Builds the native engine on first use, initialises it, and forwards playback and settings calls
 * to it. Preset and DNS changes are also mirrored into the PlaybackService sliders. Release tears
 * the engine down and clears the singleton, so the next getInstance builds and initialises a new
 * one.
 */
package com.belnefen.library;

import android.util.Log;

import com.belnefen.service.PlaybackService;

/**
 * Process-wide singleton that owns the single belnefenCore instance.
 */
public class belnefenLibWrapper 
{
	/**
	 * Volatile so that the unlocked test in getInstance sees a fully built instance. The class
	 * lock makes sure concurrent first calls construct only one.
	 */
	private static volatile belnefenLibWrapper INSTANCE;
	private belnefenCore soundEngine;
	private belnefenLibWrapper()
	{
		Log.i("SndEngine", " create belnefenCore");
		soundEngine = new belnefenCore();
		Log.i("SndEngine", " belnefenLibWrapper ");
		Init();
	}
	public static belnefenLibWrapper getInstance()
	{	
		if(INSTANCE == null)
		{
			Log.i("SndEngine", " befor synchronized ");
			synchronized(belnefenLibWrapper.class) 
			{
				Log.i("SndEngine", " getInstance is null ");
				if(INSTANCE == null)
				{
					Log.i("SndEngine", " create instance");
					INSTANCE = new belnefenLibWrapper();
				}
				else
				{
					Log.i("SndEngine", " INSTANCE is not null");
				}
			}
		}
		else
		{
			Log.i("SndEngine", " getInstance ");
		}
		return INSTANCE;
	}
	
	private void Init()
	{
		Log.i("SndEngine", "before Init");
		// 64*1024 gives a buffer size of 65536. Together with decimation index 1 and DNS enabled,
		// this is the starting state of every new engine.
		soundEngine.libraryInit(64*1024);
		soundEngine.setSrcDecimation(1);
		soundEngine.setEnableDNS(true);
		Log.i("SndEngine", "after Init");
	}
	
	/**
	 * Any wrapper reference taken before this call has a null engine afterwards, so callers must
	 * fetch a new one through getInstance.
	 */
	public void Release() 
	{
		soundEngine.libraryRelease();
		soundEngine = null;
		Log.i("SndEngine", "Release");
		INSTANCE = null;
	}

	public void setGeqPreGain(float g)
	{
		Log.i("SndEngine", "setGeqPreGain="+g);
		soundEngine.setGeqPreGaindB(g); 
	}

	public void setGeqBand(int band, float g) 
	{
		Log.i("SndEngine", "setGeqBand="+band+" gain="+g);
		soundEngine.updateGeqLevel(band, g);
	}

	/*
	 * bOn
	 * true : on
	 * false: off
	 */
	public void setGeqOn(boolean bOn)
	{
		soundEngine.setEnableGEQ(bOn);
		Log.i("SndEngine", "setGeqOn="+bOn);
	}

	public void SessionReset() 
	{
		soundEngine.sessionReset();
		// Clears the engine's session state, then arms a fade-in with parameter 0.2.
		float t = 0.2f;
		soundEngine.enableFadeIn(t);
		Log.i("SndEngine", "SessionReset");
	}

	public void SessionInit(float samplerate)
	{
		// stereo
		soundEngine.sessionInitWithFormat(samplerate, 0, 2);
		Log.i("SndEngine", "SessionInit="+samplerate);
	}

	public void frameProc(byte[] audioData, int len)
	{
		soundEngine.frameProci16(audioData, len);
	}
	
	public void setGeqPreset(int g) 
	{
		// Maps the caller's ids 4 to 11 to engine presets; for example, 8 gives GEQ_ROCK, which is
		// 16. Any other id leaves both engine and sliders untouched. On a match, slider 0 gets the
		// pre-gain and sliders 1 to 10 get the levels of bands 0 to 9, all read back from the
		// engine.
		int preset = -1;
		switch(g)
		{
		case 4:
			preset = belnefenCore.GEQ_FLAT;
			break;			
		case 5:
			preset = belnefenCore.GEQ_CLASSICAL;
			break;
		case 6:
			preset = belnefenCore.GEQ_JAZZ;
			break;
		case 7:
			preset = belnefenCore.GEQ_POP;
			break;
		case 8 :
			preset = belnefenCore.GEQ_ROCK;
			break;
		case 9 :
			preset = belnefenCore.GEQ_BASS_BOOSTER;
			break;
		case 10 :
			preset = belnefenCore.GEQ_TREBLEBOOSTER;
			break;
		case 11:
			preset = belnefenCore.GEQ_TREBLEREDUCER;
			break;
		default:
			break;
		}
		if(preset != -1)
		{
			soundEngine.setGeqFactoryPreset(preset);
			Log.i("SndEngine", "setGeqPreset="+preset);
			
			PlaybackService mService;
	    	mService = PlaybackService.getInstance();	    	
	    	mService.setEqSlider(0, soundEngine.getGeqPreGaindB(), false);
		    mService.setEqSlider(1, soundEngine.getGeqLevel(0), false);
		    mService.setEqSlider(2, soundEngine.getGeqLevel(1), false);
		    mService.setEqSlider(3, soundEngine.getGeqLevel(2), false);
		    mService.setEqSlider(4, soundEngine.getGeqLevel(3), false);
		    mService.setEqSlider(5, soundEngine.getGeqLevel(4), false);
		    mService.setEqSlider(6, soundEngine.getGeqLevel(5), false);
		    mService.setEqSlider(7, soundEngine.getGeqLevel(6), false);
		    mService.setEqSlider(8, soundEngine.getGeqLevel(7), false);			
		    mService.setEqSlider(9, soundEngine.getGeqLevel(8), false);
		    mService.setEqSlider(10, soundEngine.getGeqLevel(9), false);
		}
	}
	
	public void setDnsPreset(int g) 
	{
		// Levels 0 to 4 map to DNS, SSD and HDR triples; for example, 2 gives 3, 3, 2. An unknown
		// level falls through to 0, 0, 0, the same as level 0. The sliders then get the values
		// read back from the engine, not the requested ones.
		int DNS = 0;
		int SSD = 0;
		int HDR = 0;

		switch(g)
		{
		case 0:
			DNS = 0;
			SSD = 0;
			HDR = 0;
			break;
		case 1:
			DNS = 2;
			SSD = 2;
			HDR = 1;
			break;
		case 2:
			DNS = 3;
			SSD = 3;
			HDR = 2;
			break;
		case 3:
			DNS = 5;
			SSD = 4;
			HDR = 6;
			break;
		case 4:
			DNS = 7;
			SSD = 5;
			HDR = 9;
			break;
		default:
			break;
		}
		soundEngine.dnsModeSwitch(DNS, SSD, HDR);
		PlaybackService mService;
    	mService = PlaybackService.getInstance();
    	mService.setDnsSlider(0, soundEngine.getDNS(), false);
    	mService.setDnsSlider(1, soundEngine.getSSD(), false);
    	mService.setDnsSlider(2, soundEngine.getHDR(), false);
	}
	
	public void setDnsModeSwitch(int item,int g) 
	{
		// Starts from the engine's current triple and replaces one part. With 2, 2, 1 current,
		// item 1 and g 4 send 2, 4, 1. Items other than 0 to 2 return before touching the engine,
		// and the chosen slider gets g as requested.
		int dns = soundEngine.getDNS();
		int ssd = soundEngine.getSSD();
		int hdr = soundEngine.getHDR();

		switch(item)
		{
		case 0:
			dns = g;
			break;
		case 1:
			ssd = g;
			break;
		case 2 :
			hdr = g;
			break;
		default:
			return;
		}
		soundEngine.dnsModeSwitch(dns, ssd, hdr);
		PlaybackService mService;
    	mService = PlaybackService.getInstance();
    	mService.setDnsSlider(item, g, false);
    	Log.i("SndEngine", "setDnsMode="+dns+":"+ssd+":"+hdr);
	}
	
	
	
}
