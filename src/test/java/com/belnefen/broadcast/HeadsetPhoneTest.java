/*
 * Sends system broadcasts to the running app while a song plays, and checks how the playback
 * service reacts to headset plugging, media buttons and phone calls. Before each test, music is
 * installed, the app is started and songs are queued and played. After each broadcast, the test
 * idles 200 ms before checking the service state.
 */
package com.belnefen.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.belnefen.host.PhoneHost;
import com.belnefen.media.MediaBuilder;
import com.belnefen.service.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadsetPhoneTest {

	private PlaybackService mService;

	@Before
	public void playASong() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		mService = PhoneHost.service();
		mService.addSongs(new MediaBuilder.Builder().exeScreen(4).type(3).build());
		// Time for playback to start before any broadcast.
		PhoneHost.idle(300);
	}

	@After
	public void end() {
		PhoneHost.shutdown();
	}

	private static void send(Intent intent) {
		PhoneHost.app().sendBroadcast(intent);
		PhoneHost.idle(200);
	}

	/**
	 * State 0 means unplugged and 1 plugged, as in the standard headset-plug broadcast.
	 */
	private static void plug(int state) {
		send(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	private static void press(int keyCode) {
		send(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
	}

	/**
	 * The broadcast goes first, then the new state is set on the shadow telephony manager, which
	 * delivers it to the listener the app registered.
	 */
	private static void call(int state) {
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		TelephonyManager tm = (TelephonyManager) PhoneHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(state);
		PhoneHost.idle(200);
	}

	@Test
	public void unplugPausesAndPlugResumesOnlyAPausedSong() {
		plug(0);
		assertTrue(mService.getIsPause());
		plug(1);
		assertTrue(mService.isPlaying());
		// After a stop, plugging in must not start playback; only a paused song resumes.
		mService.songStop();
		plug(1);
		assertTrue(mService.getIsStop());
	}

	@Test
	public void mediaButtonsAct() {
		// the system clears its media button receiver setting: the service takes the buttons back
		PhoneHost.app().getContentResolver().notifyChange(Settings.System.getUriFor("media_button_receiver"), null);
		PhoneHost.idle(100);
		// The queue holds alpha then beta, so next moves to Beta Song and previous back to Alpha
		// Song.
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Beta Song", mService.getCurrentSong().title);
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Alpha Song", mService.getCurrentSong().title);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(mService.getIsPause());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(mService.isPlaying());
	}

	@Test
	public void aCallPausesAndItsEndResumesOnlyWhatTheCallPaused() {
		call(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(mService.getIsPause());
		TelephonyManager tm = (TelephonyManager) PhoneHost.app().getSystemService(Context.TELEPHONY_SERVICE);
		// Kept so the later check can show that repeated broadcasts still leave this same listener
		// registered.
		PhoneStateListener listener = shadowOf(tm).getListener();
		call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mService.isPlaying());

		// Paused by the user before the call, so the call's end must leave it paused.
		mService.songPause();
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(mService.getIsPause());
		// each broadcast listens with the same listener: none piles up
		assertSame(listener, shadowOf(tm).getListener());
	}
}
