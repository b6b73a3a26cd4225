/*
 * Loads the shared native library when the class is first initialised and declares the native
 * entry points. These cover session setup and reset, frame processing, equalizer presets and band
 * levels, DNS settings, sample-rate conversion and buffering mode. Instances hold no Java fields,
 * so every setting lives on the native side.
 */
package com.belnefen.library;

/**
 * JNI binding for the native "belnefen-shared" library. The int constants are preset ids for the
 * factory-preset setters.
 */
public class belnefenCore
{
	public static final int GEQ_ACOUSTIC = 			0;
	public static final int GEQ_BASS_BOOSTER = 		1;
	public static final int GEQ_BASS_REDUCER = 		2;	
	public static final int GEQ_CLASSICAL = 		3;
	public static final int GEQ_DANCE = 			4;
	public static final int GEQ_DEEP = 				5;
	public static final int GEQ_ELECTRONIC = 		6;
	public static final int GEQ_FLAT = 				7;
	public static final int GEQ_HIPHOP = 			8;
	public static final int GEQ_JAZZ = 				9;
	public static final int GEQ_LATIN = 			10;
	public static final int GEQ_LOUDNESS = 			11;
	public static final int GEQ_LOUNGE = 			12;
	public static final int GEQ_PIANO = 			13;
	public static final int GEQ_POP = 				14;
	public static final int GEQ_RANDB = 			15;
	public static final int GEQ_ROCK = 				16;
	public static final int GEQ_SMALLSPEAKER = 		17;
	public static final int GEQ_SPOKENWORD = 		18;
	public static final int GEQ_TREBLEBOOSTER = 	19;
	public static final int GEQ_TREBLEREDUCER = 	20;
	public static final int GEQ_VOCALBOOSTER = 		21;
	/**
	 * The TEST ids follow the named presets and run from 22 to 28, while the named presets take 0
	 * to 21.
	 */
	public static final int GEQ_TEST_m0dB	=		22;
	public static final int GEQ_TEST_m6dB	=		23;	
	public static final int GEQ_TEST_m12dB=			24;
	public static final int GEQ_TEST_m18dB=			25;
	public static final int GEQ_TEST_m24dB=			26;
	public static final int GEQ_TEST_p6dB	=		27;
	public static final int GEQ_TEST_p12dB=			28;	

	public static final int DNS_BYPASS = 0;
	public static final int DNS_SPEECH = 1;
	public static final int DNS_HIFI   = 2;
	public static final int DNS_DYNAMIC= 3;
	public static final int DNS_PLEASANT = 4;

	/**
	 * Runs once at class initialisation, so the library is loaded before any native method can be
	 * called. If the library cannot be found, an UnsatisfiedLinkError stops initialisation.
	 */
	static
	{	
		System.loadLibrary("belnefen-shared");
	}

	public native void libraryInit(int bufferSize);
	public native void libraryRelease();
	public native void sessionReset();
	public native void enableFadeIn(float t);
	/**
	 * The wrapper calls this with format 0 and two channels.
	 */
	public native float sessionInitWithFormat(float fs, int audioFormat, int numChannels);
	public native int  frameProci16(byte[] p, int nbytes);
	public native void setDnsFactoryPreset(int preset);
	public native void setGeqFactoryPreset(int preset);


	public native void setEnableDNS(boolean b);	
	public native boolean getEnableDNS();
	public native void setEnableGEQ(boolean b);	
	public native boolean getEnableGEQ();	
	public native void setEnablePreSRC(boolean b);	
	public native boolean getEnablePreSRC();	
	public native void setGeqPreGaindB(float gaindB);	
	public native float getGeqPreGaindB();	
	public native void setGeqHeadRoomdB(float gaindB);	
	public native float getGeqHeadRoomdB();	
	/**
	 * The wrapper reads back bands 0 to 9, with levels in decibels.
	 */
	public native void updateGeqLevel(int band, float levelDecibels);
	public native float getGeqLevel(int band);		
	public native int getBufferingMode();
	public native void setBufferingMode(int mode);

	public native void setSrcDecimation(int index);
	public native int getSrcDecimation();
	public native int getSrcDecWithFs(float fs);	

	public native int getNumCh();
	public native float getFs();
	public native float getFsD();	
	public native int getEFs();
	public native int getEFsD();

	public native int getDNS();
	public native int getSSD();
	public native int getHDR();

	/**
	 * Sets all three values at once. The getters above return the current ones, which the wrapper
	 * reads when it changes only one.
	 */
	public native void dnsModeSwitch(int dns, int ssd, int hdr);
}
