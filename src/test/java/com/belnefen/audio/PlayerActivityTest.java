/*
 * Drives the player screen through the running app under Robolectric: setUp installs the music,
 * starts MainActivity and takes the playback service, and most tests reach PlayerActivity by
 * tapping a song row in the Songs list, then check views and service state after each step. The
 * helpers click, waitFor and userMoves idle the host between steps, so posted work and the service
 * have caught up before each assert. The statics the tests change, PhoneHost.speed and the two
 * BillingUtil flags, are put back in tearDown with the sleep timer before the host shuts down.
 */
package com.belnefen.audio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnefen.fragment.LibraryFragment;
import com.belnefen.host.PhoneHost;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.BillingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen in the started app (issue 4): a library song opens it playing, and its
 * controls, queue, views, skip, sleep timer, volume bar and purchase button act on the service.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	private ActivityController<MainActivity> mMain;
	/**
	 * Taken once in setUp; tests read playback state from it and tearDown resets its sleep timer.
	 */
	private PlaybackService mService;

	@Before
	public void setUp() throws Exception {
		PhoneHost.installMusic();
		mMain = PhoneHost.startApp();
		mService = PhoneHost.service();
	}

	@After
	public void tearDown() {
		// Tests change these statics, so restoring them here keeps a later test from starting with
		// a changed host speed or a locked pack.
		PhoneHost.speed = 1;
		BillingUtil.isPlayControlPack = true;
		BillingUtil.isSoundControlPack = true;
		// Null when setUp failed before the service was taken; the host is still shut down then.
		if (mService != null) {
			mService.resetSleepTimer();
		}
		PhoneHost.shutdown();
	}

	/** Songs list -> tap the song: the app queues it and opens the player. */
	private static PlayerActivity playFromLibrary(ActivityController<MainActivity> main, String title) {
		// Selects the Songs entry through MainActivity's own handler rather than a view click.
		main.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		// The fragment and its rows may not exist yet, so this polls up to 100 times with a 50 ms
		// idle each, about 5 s of host time, before giving up.
		for (int tries = 0; tries < 100; tries++) {
			PhoneHost.idle(50);
			LibraryFragment songs = (LibraryFragment) main.get().getFragmentManager().findFragmentByTag(MainActivity.TAG_SONG);
			ListView list = songs == null ? null : songs.getListView();
			for (int i = 0; list != null && i < list.getCount(); i++) {
				// Rows are built fresh from the adapter; a song row's tag is a String[] whose
				// element 1 is compared with the title.
				View row = list.getAdapter().getView(i, null, list);
				if (row.getTag() instanceof String[] && title.equals(((String[]) row.getTag())[1])) {
					// Fires the list's item listener as a tap would; the 400 ms idle lets the
					// player come up before top() reads it.
					list.performItemClick(row, i, list.getItemIdAtPosition(i));
					PhoneHost.idle(400);
					return (PlayerActivity) PhoneHost.top();
				}
			}
		}
		// Reached only when 100 polls pass without a row of that title.
		throw new AssertionError("no song " + title);
	}

	private static String text(PlayerActivity player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static void click(PlayerActivity player, int id) {
		player.findViewById(id).performClick();
		PhoneHost.idle(300);
	}

	private static void userMoves(SeekBar bar, int progress) {
		// setProgress reports the change with fromUser false, so the listener is called again with
		// fromUser true to act like a drag.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	private static void waitFor(BooleanSupplier done) {
		// Stops as soon as the condition holds, else after 100 polls of 50 ms; callers assert
		// afterwards, so a timeout shows as a failed assert.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			PhoneHost.idle(50);
		}
	}

	private static int icon(PlayerActivity player, int id) {
		// Compares the resource id the drawable was made from, not its pixels.
		return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void librarySongOpensPlayerAndControlsAct() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		assertTrue(mService.isPlaying());
		assertEquals("Alpha Song", text(player, R.id.title));
		assertEquals("Anna Artist", text(player, R.id.artist));
		assertEquals(R.drawable.icon_player_stop, icon(player, R.id.play_pause));
		// Alpha Song shows the placeholder art.
		assertEquals(R.drawable.albumart_mp_unknown, icon(player, R.id.cover_img));

		click(player, R.id.play_pause);
		assertFalse(mService.isPlaying());
		assertEquals(R.drawable.icon_player_play, icon(player, R.id.play_pause));
		click(player, R.id.play_pause);
		assertTrue(mService.isPlaying());

		click(player, R.id.next);
		assertEquals("Beta Song", text(player, R.id.title));
		// beta.mp3's tag holds a blue 96x96 PNG
		Bitmap cover = ((BitmapDrawable) ((ImageView) player.findViewById(R.id.cover_img)).getDrawable()).getBitmap();
		assertEquals(0xFF1E88E5, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2));
		click(player, R.id.previous);
		assertEquals("Alpha Song", text(player, R.id.title));

		// the seek bar seeks, and then moves on as the song plays
		userMoves((SeekBar) player.findViewById(R.id.seek_bar), 500);
		assertTrue(mService.getPosition() >= 600);
		// The bar's progress is read before 2.5 s of idle, to show it moves on by itself after the
		// seek.
		int progress = ((SeekBar) player.findViewById(R.id.seek_bar)).getProgress();
		PhoneHost.idle(2500);
		assertTrue(((SeekBar) player.findViewById(R.id.seek_bar)).getProgress() > progress);
	}

	@Test
	public void emptyBlocksPlayOnAndADecoderErrorReleasesTheTrack() {
		// the decoder gives nothing for its first blocks, as while it fills, then fails on a frame
		int[] blocks = {0};
		// Traced by block count: blocks 1 to 10 consume their input and give no output, 11 to 19
		// copy input to output, and block 20 throws.
		ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
			if (++blocks[0] == 20) throw new IllegalArgumentException("broken frame");
			if (blocks[0] > 10) out.put(in); else in.position(in.limit());
		}));
		AudioTrack[] track = {null};
		// Keeps the AudioTrack the player writes to, so its state can be checked after the decoder
		// fails.
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> track[0] = t);
		playFromLibrary(mMain, "Alpha Song");
		// A released AudioTrack reports STATE_UNINITIALIZED, so the wait ends once the player has
		// released it.
		waitFor(() -> track[0] != null && track[0].getState() == AudioTrack.STATE_UNINITIALIZED);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());
	}

	@Test
	public void repeatCyclesAndActsAtTheEnd() {
		// Gamma Song is the last of the three queued songs (row 2 in the queue test), so wrapping
		// from it leads to Alpha Song.
		PlayerActivity player = playFromLibrary(mMain, "Gamma Song");
		assertEquals(R.drawable.icon_repeat_off, icon(player, R.id.end_action));

		// all: the last song wraps to the first
		click(player, R.id.end_action);
		assertEquals(R.drawable.icon_repeat_on, icon(player, R.id.end_action));
		waitFor(() -> "Alpha Song".equals(mService.getCurrentSong().title));
		assertEquals("Alpha Song", mService.getCurrentSong().title);

		// one: the same song plays again
		click(player, R.id.end_action);
		assertEquals(R.drawable.icon_repeat_one, icon(player, R.id.end_action));
		// Gives the song time to end and start again; the title must still be Alpha Song.
		PhoneHost.idle(2000);
		waitFor(() -> mService.isPlaying());
		assertEquals("Alpha Song", mService.getCurrentSong().title);

		// off: the last song stops at its end
		click(player, R.id.end_action);
		assertEquals(R.drawable.icon_repeat_off, icon(player, R.id.end_action));
		click(player, R.id.songlist_view);
		((ListView) player.findViewById(R.id.player_song_list)).performItemClick(null, 2, 0);
		waitFor(() -> mService.isPlaying());
		// the song that ended is loaded again, paused, after the play thread has stopped
		waitFor(() -> !mService.isPlaying() && mService.getIsPause());
		assertEquals("Gamma Song", mService.getCurrentSong().title);
		assertTrue(mService.getIsPause());
	}

	@Test
	public void shuffleKeepsCurrentSong() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Beta Song");
		click(player, R.id.shuffle);
		assertTrue(mService.getCurrentShuffleStatus());
		assertEquals(R.drawable.icon_shuffle_on, icon(player, R.id.shuffle));
		assertEquals("Beta Song", mService.getCurrentSong().title);

		click(player, R.id.shuffle);
		assertFalse(mService.getCurrentShuffleStatus());
		assertEquals(R.drawable.icon_shuffle_off, icon(player, R.id.shuffle));
		assertEquals("Beta Song", mService.getCurrentSong().title);
	}

	@Test
	public void queueTapPlaysThatSong() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		click(player, R.id.songlist_view);
		ListView queue = (ListView) player.findViewById(R.id.player_song_list);
		assertEquals(View.VISIBLE, queue.getVisibility());
		// All three installed songs are in the queue.
		assertEquals(3, queue.getCount());

		queue.performItemClick(null, 2, 0);
		PhoneHost.idle(400);
		assertEquals("Gamma Song", mService.getCurrentSong().title);
		assertTrue(mService.isPlaying());
		// the current song's row shows the speaker instead of its number
		View row = queue.getAdapter().getView(2, null, queue);
		// Row 0 shows "1", so numbering starts at one.
		assertEquals("", ((TextView) row.findViewById(R.id.tv_seq)).getText().toString());
		assertEquals("1", ((TextView) queue.getAdapter().getView(0, null, queue).findViewById(R.id.tv_seq)).getText().toString());
	}

	@Test
	public void wgStatusOpensItsView() {
		// Each pair holds a wg_status value and the view that must be visible for it; the activity
		// is built straight from that intent, without the library.
		int[][] cases = {{50, R.id.cover_img}, {51, R.id.setting_option_speech}, {52, R.id.eq_option_flat}};
		for (int[] c : cases) {
			Intent intent = new Intent(PhoneHost.app(), PlayerActivity.class).putExtra("wg_status", c[0]);
			PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
			assertTrue("wg_status " + c[0], player.findViewById(c[1]).isShown());
		}
	}

	@Test
	public void trackInfoShowsTheFile() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Gamma Song");
		click(player, R.id.track_info);
		assertEquals("Gamma Song", text(player, R.id.track_info_title));
		assertEquals("Bob Band", text(player, R.id.track_info_artist));
		assertEquals("Second Album", text(player, R.id.track_info_album));
		assertEquals("MP3", text(player, R.id.track_info_format));
		assertEquals("44100 Hz", text(player, R.id.track_info_samplerate));
		// the length the media store read from the file
		Cursor row = player.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.TITLE + "=?", new String[] {"Gamma Song"}, null);
		row.moveToFirst();
		// The store keeps the duration in milliseconds, so it is turned into seconds first: 185000
		// ms gives 185 s, which formats as "03:05".
		assertEquals(DateUtils.formatElapsedTime(row.getLong(0) / 1000), text(player, R.id.track_info_runtime));
		row.close();
	}

	@Test
	public void skipIsClampedAtZeroAndAtTheEnd() {
		PhoneHost.speed = 0.2;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		// Playback is paused before seeking, so the positions read next are not moved by playing.
		click(player, R.id.play_pause);
		click(player, R.id.player_viewpagebtn1);
		userMoves((SeekBar) player.findViewById(R.id.seek_bar), 500);
		assertTrue(mService.getPosition() > 500);

		click(player, R.id.skip_option_m5s);
		// Skipping back 5 s from a point this close to the start would go below zero; the expected
		// result is exactly 0.
		assertEquals(0, mService.getPosition());
		assertEquals("00:00", text(player, R.id.skip_elapsed_time));

		// forward past the end lands on it: playing on ends the song at once
		click(player, R.id.skip_option_plus30s);
		click(player, R.id.play_pause);
		PhoneHost.idle(500);
		assertEquals("Beta Song", mService.getCurrentSong().title);
	}

	@Test
	public void sleepTimerAddsCountsPausesAndResets() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		click(player, R.id.player_viewpagebtn2);
		// One minute plus five minutes adds up to 360 seconds, shown as "06" minutes.
		player.findViewById(R.id.sleep_option_onemin).performClick();
		player.findViewById(R.id.sleep_option_fivemin).performClick();
		assertTrue(mService.getSleepTimerOn());
		assertEquals(360, mService.getSleepTotalSeconds());
		assertEquals("06", text(player, R.id.sleep_minute));
		PhoneHost.idle(2200);
		// After 2.2 s of idle the remaining seconds have gone down.
		assertTrue(mService.getSleepTotalSeconds() < 360);

		click(player, R.id.sleep_option_reset);
		assertFalse(mService.getSleepTimerOn());
		assertEquals(0, mService.getSleepTotalSeconds());
		assertEquals(player.getString(R.string.sleep_stop), text(player, R.id.sleep_status));

		// at zero playback pauses
		mService.setSleepTimer(1);
		PhoneHost.idle(2500);
		assertFalse(mService.getSleepTimerOn());
		assertFalse(mService.isPlaying());
		assertEquals(R.drawable.icon_player_play, icon(player, R.id.play_pause));
	}

	@Test
	public void volumeBarFollowsVolumeSetElsewhere() {
		PhoneHost.speed = 0.1;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) player.findViewById(R.id.player_volseek);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());

		// another app sets the volume; the system writes it into its settings
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// setStreamVolume alone sends no content change here, so the test sends it on the
		// setting's URI and the bar must then show 3.
		player.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		PhoneHost.idle(100);
		assertEquals(3, volume.getProgress());

		userMoves(volume, 5);
		// Moving the bar as the user sets the music stream volume itself.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void unpaidPackShowsPurchaseAndStaysLocked() {
		PhoneHost.speed = 0.1;
		BillingUtil.isPlayControlPack = false;
		PlayerActivity player = playFromLibrary(mMain, "Alpha Song");
		click(player, R.id.player_viewpagebtn1);
		assertTrue(player.findViewById(R.id.billing_purchase).isShown());
		assertFalse(player.findViewById(R.id.skip_option_plus5s).isShown());

		click(player, R.id.billing_purchase);
		// The purchase click leaves the flag false here, so the pack stays locked and the button
		// stays shown.
		assertFalse(BillingUtil.isPlayControlPack);
		assertTrue(player.findViewById(R.id.billing_purchase).isShown());

		// the sound pack is paid as the first commit sets it
		click(player, R.id.player_viewpagebtn4);
		assertFalse(player.findViewById(R.id.billing_purchase).isShown());
		assertTrue(player.findViewById(R.id.eq_option_flat).isShown());
	}

	@Test
	public void olderPlayerPausingLeavesTheNewerRegistered() {
		PhoneHost.speed = 0.1;
		playFromLibrary(mMain, "Alpha Song");
		// Two more players are set up; the service keeps the most recently set up one as its
		// status listener.
		ActivityController<PlayerActivity> older = Robolectric.buildActivity(PlayerActivity.class).setup();
		ActivityController<PlayerActivity> newer = Robolectric.buildActivity(PlayerActivity.class).setup();
		assertSame(newer.get(), mService.getPlayStatusEvent());
		older.pause();
		// Pausing the older player leaves the newer one registered; only the newer one's pause
		// clears it to null.
		assertSame(newer.get(), mService.getPlayStatusEvent());
		newer.pause();
		assertNull(mService.getPlayStatusEvent());
	}
}
