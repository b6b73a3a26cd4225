/*
 * Checks the playback notification on the Robolectric phone host. The three test songs are
 * installed and queued, then the notification's remote views are inflated into real views so their
 * texts can be read and their buttons clicked. Each click is followed by a short idle, so the
 * service has handled it before its state is asserted. The close button must stop the service and
 * finish the first activity.
 */
package com.belnefen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.media.MediaBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@After
	public void end() {
		PhoneHost.shutdown();
	}

	private static View notificationView() {
		NotificationManager nm = (NotificationManager) PhoneHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(50);
		// Inflating contentView anew on each call shows the newest notification posted under id
		// 50.
		return n == null ? null : n.contentView.apply(PhoneHost.app(), null);
	}

	private static void click(int id) {
		// With no notification posted, notificationView() gives null and this line fails the test.
		notificationView().findViewById(id).performClick();
		PhoneHost.idle(300);
	}

	@Test
	public void notificationShowsTheSongAndItsButtonsActOnTheService() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		PlaybackService service = PhoneHost.service();
		service.addSongs(new MediaBuilder.Builder().exeScreen(4).type(3).build());
		PhoneHost.idle(300);
		assertEquals("Alpha Song", ((TextView) notificationView().findViewById(R.id.title)).getText().toString());
		assertEquals("Anna Artist", ((TextView) notificationView().findViewById(R.id.artist)).getText().toString());

		click(R.id.next);
		assertEquals("Beta Song", service.getCurrentSong().title);
		click(R.id.play_prev);
		assertEquals("Alpha Song", service.getCurrentSong().title);
		click(R.id.play_pause);
		assertTrue(service.getIsPause());
		click(R.id.play_pause);
		assertTrue(service.isPlaying());

		click(R.id.close);
		assertFalse(PlaybackService.hasInstance());
		// Index 0 is the MainActivity that startApp launched.
		assertTrue(PhoneHost.activities().get(0).get().isFinishing());
	}
}
