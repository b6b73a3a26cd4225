/*
 * Checks how starting the app differs between a first run and a later run. openScreens lists the
 * simple class names of the activities PhoneHost tracks, in its order. The assertions cover the
 * service's current song, whether it is paused and which screens are open.
 */
package com.belnefen.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belnefen.host.PhoneHost;
import com.belnefen.media.MediaBuilder;
import com.belnefen.media.Song;
import com.belnefen.service.PlaybackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@After
	public void end() {
		PhoneHost.shutdown();
	}

	static List<String> openScreens() {
		List<String> names = new ArrayList<>();
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : PhoneHost.activities()) {
			names.add(c.get().getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void firstRunQueuesTheDemoPausedAndOpensPlayerAndGuide() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		PlaybackService service = PhoneHost.service();
		// On a first run the demo song is queued but not playing, and the guide opens above the
		// player.
		assertEquals(Song.KEY_DEMO_ID, service.getCurrentSong().id);
		assertTrue(service.getIsPause());
		assertEquals("[MainActivity, PlayerActivity, GuideActivity]", openScreens().toString());
	}

	@Test
	public void laterRunRestoresTheSavedPlaylistPaused() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		PlaybackService service = PhoneHost.service();
		// Songs are queued through the service and played, then the app is shut down.
		service.addSongs(new MediaBuilder.Builder().exeScreen(4).type(3).build());
		PhoneHost.idle(300);
		assertTrue(service.isPlaying());
		String title = service.getCurrentSong().title;
		PhoneHost.shutdown();

		// Restarts without installing music again; the song that was playing comes back paused,
		// and no guide is shown.
		PhoneHost.startApp();
		service = PhoneHost.service();
		assertEquals(title, service.getCurrentSong().title);
		assertTrue(service.getIsPause());
		assertEquals("[MainActivity, PlayerActivity]", openScreens().toString());
	}
}
