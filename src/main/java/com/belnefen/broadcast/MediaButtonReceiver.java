/*
 * Forwards volume-change broadcasts to a listener and points the system's media button events at
 * HeadsetReceiver, which acts on them. The listener sits in a static field, so it is shared by
 * every instance, and onReceive forwards a value only while a listener is set.
 * unregisterVolumeMediaButton reuses the AudioManager and component name that
 * registerVolumeMediaButton stored, so it must follow a register call on the same instance.
 */
package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class MediaButtonReceiver extends BroadcastReceiver {

	AudioManager mAudioManager;
	ComponentName mReceiver;
	private final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
	private final String VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
	
    public interface OnReceiveListener{
    	void onVolumeChange(int value);
    }
    
    /**
     * Static because the system may build a new receiver instance for each broadcast, and that
     * instance still has to reach the installed callback.
     */
    private static OnReceiveListener mCallback = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
			String action = intent.getAction();
			if(VOLUME_CHANGED_ACTION.equals(action)){
				// Bundle.getInt returns 0 when the extra is absent.
				int vol = intent.getExtras().getInt(VOLUME_STREAM_VALUE);
				if(mCallback != null){
					mCallback.onVolumeChange(vol);
				}
			}
		}
	}

	/**
	 * Routes media button events to HeadsetReceiver, which acts on them, and installs the callback;
	 * the last caller's callback replaces any earlier one.
	 */
	public void registerVolumeMediaButton(Context context, OnReceiveListener callback){
		Log.i("TEST", "registerVolumeMediaButton");
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mReceiver = new ComponentName(context.getPackageName(), HeadsetReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(mReceiver);	
		mCallback = callback;
	}
	
	public void unregisterVolumeMediaButton(Context context){
		Log.i("TEST", "unregisterVolumeMediaButton");
		mAudioManager.unregisterMediaButtonEventReceiver(mReceiver);
		mCallback = null;
	}
}
