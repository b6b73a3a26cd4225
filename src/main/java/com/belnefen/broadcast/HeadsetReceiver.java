/*
 * Turns headset plug changes and media key presses into commands on the running PlaybackService,
 * and ignores them when no service instance exists. Unplugging pauses playback that is running,
 * plugging in resumes a song the service reports as paused, and either event then refreshes the
 * service's widget. Media keys act only on their down event and either step to the next or
 * previous song or toggle play and pause.
 */
package com.belnefen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

import com.belnefen.service.PlaybackService;

public class HeadsetReceiver extends BroadcastReceiver {
	private static final String TAG = "HeadsetReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		PlaybackService service = PlaybackService.getInstance();
		Log.d(TAG, "onReceive, action:"+action+", service alive:"+PlaybackService.hasInstance());
		// A missing service drops the broadcast; no service is started from here.
		if (service == null){
			return;
		}
		//speaker or earphone plug event
		if(action.equals(AudioManager.ACTION_HEADSET_PLUG)){
			// -1 is the value when the broadcast has no state extra, and it changes nothing except
			// the widget refresh below.
			int headsetState = intent.getIntExtra("state", -1);
			Log.d(TAG, "headset state:"+headsetState);
			switch(headsetState){
			case -1: //UNKNOWN
				break;
			case 0: //SPEAKER
				if (service.isPlaying()){
					service.songPause();
				}
				break;
			case 1: //EARPHONE
				if (service.getIsPause()){
					service.songPlay();
				}
				break;
			}
			service.updateWidget();
		}else if(action.equals(Intent.ACTION_MEDIA_BUTTON)){
			KeyEvent event=intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// One press sends a down event and an up event, so acting only on ACTION_DOWN keeps a
			// press from firing twice.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				switch(event.getKeyCode()){
				case KeyEvent.KEYCODE_MEDIA_NEXT:{
					service.gotoNextForCycle();
				}
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:{
					service.gotoPrevForCycle();
				}
					break;
				// All three keys toggle, so PAUSE can also resume a paused song; with no songs the
				// keys are ignored and the widget is not refreshed.
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:{
					if(service.getSongCount() > 0){
						if(service.isPlaying()){
							service.songPause();
						}
						else if(service.getIsPause()){
							service.songPlay();
						}
						service.updateWidget();
					}
				}
					break;
				}
			}
		}
	}
}
