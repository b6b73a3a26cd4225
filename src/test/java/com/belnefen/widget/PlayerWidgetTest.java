/*
 * Drives the player widget through the same broadcasts its buttons send. Each broadcast is
 * followed by an idle, so the service can act and redraw the widget. The widget's drawn icons are
 * then checked against the service's state, and its album, setting and EQ actions must open
 * PlayerActivity with the matching wg_status. A second test closes the app first, so an action
 * must start the service itself.
 */
package com.belnefen.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import com.belnefen.audio.PlayerActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.media.MediaBuilder;
import com.belnefen.service.PlaybackService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest {

	@After
	public void end() {
		PhoneHost.shutdown();
	}

	private static void send(String action) {
		// Every widget action is the shared prefix plus the given word, e.g. "PLAY" becomes
		// com.belnefen.audio.WIDGET_PLAY.
		PhoneHost.app().sendBroadcast(new Intent("com.belnefen.audio.WIDGET_" + action));
		PhoneHost.idle(300);
	}

	private static int drawn(ShadowAppWidgetManager widgets, int widgetId, int viewId) {
		ImageView image = (ImageView) widgets.getViewFor(widgetId).findViewById(viewId);
		// Gives the resource id the drawable was loaded from, so icons can be compared as
		// R.drawable ids.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetButtonsActAndRedraw() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(PhoneHost.app()));
		int id = widgets.createWidget(PlayerWidget.class, R.layout.player_widget);
		PlaybackService service = PhoneHost.service();
		service.addSongs(new MediaBuilder.Builder().exeScreen(4).type(3).build());
		PhoneHost.idle(300);

		// The test expects the queued song to be playing, so PLAY toggles it to paused and the
		// button shows the play icon.
		send("PLAY");
		assertTrue(service.getIsPause());
		assertEquals(R.drawable.icon_player_play, drawn(widgets, id, R.id.wg_play_pause));
		send("NEXT");
		assertEquals("Beta Song", service.getCurrentSong().title);
		send("PRE");
		assertEquals("Alpha Song", service.getCurrentSong().title);
		send("REPEAT");
		assertEquals(service.getCurrentRepeatResId(), drawn(widgets, id, R.id.end_action));
		send("SHUFFLE");
		assertTrue(service.getCurrentShuffleStatus());
		assertEquals(R.drawable.icon_shuffle_on, drawn(widgets, id, R.id.shuffle));

		// Status values pair with actions by index: ALBUM with 50, SETTING with 51, EQ with 52. A
		// missing extra reads as -9 and fails.
		int[] status = {50, 51, 52};
		String[] actions = {"ALBUM", "SETTING", "EQ"};
		for (int i = 0; i < 3; i++) {
			send(actions[i]);
			assertEquals(PlayerActivity.class, PhoneHost.top().getClass());
			assertEquals(status[i], PhoneHost.top().getIntent().getIntExtra("wg_status", -9));
		}
	}

	@Test
	public void anActionWithNoServiceStartsItRestoresTheSavedPlaylistAndActs() throws Exception {
		PhoneHost.installMusic();
		PhoneHost.startApp();
		PhoneHost.service().addSongs(new MediaBuilder.Builder().exeScreen(4).type(3).build());
		PhoneHost.idle(300);
		// Shutdown destroys the activities and the service, but the saved playlist stays in the
		// app's preferences for the next start.
		PhoneHost.shutdown();

		send("NEXT");
		PlaybackService service = PhoneHost.service();
		assertTrue(PlaybackService.hasInstance());
		// the saved playlist (at Alpha Song) comes back paused, then the held-back action acts
		assertEquals("Beta Song", service.getCurrentSong().title);
		assertTrue(service.getIsPause());
	}
}
