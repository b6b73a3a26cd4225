/*
 * Reports the current music-stream volume to a listener each time the observed content changes.
 * The listener is stored in a static field, so the most recently constructed observer's callback
 * receives notifications from every observer.
 */
package com.belnefen.broadcast;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingContentObserver extends ContentObserver {
	Context mContext;
	int previousVolume;

	public interface OnReceiveListener {
		void onVolumeChange(int value);
	}

	private static OnReceiveListener mCallback = null;

	public SettingContentObserver(Context context, Handler handler,
			OnReceiveListener callback) {
		super(handler);
		mContext = context;
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		mCallback = callback;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		AudioManager audio = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		// The volume is read fresh on each change, because onChange carries no value.
		int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (mCallback != null) {
			mCallback.onVolumeChange(currentVolume);
		}
	}

}
