/*
 * Exercises the playlist screens, both the list of playlists opened from the drawer and the songs
 * inside one, on three test songs, as a user would. Playlists are made either through the app's
 * options menu or directly with Playlist helpers on the content resolver, and the tests then wait
 * until the shown rows match exactly. waitRows compares the whole list in order, and titles reads
 * a playlist's members in play order to check what save-as, copy and move wrote.
 */
package com.belnefen.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.widget.ListView;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.media.MediaBuilder;
import com.belnefen.utils.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static com.belnefen.fragment.Ui.back;
import static com.belnefen.fragment.Ui.check;
import static com.belnefen.fragment.Ui.click;
import static com.belnefen.fragment.Ui.option;
import static com.belnefen.fragment.Ui.queueWhenPlaying;
import static com.belnefen.fragment.Ui.rows;
import static com.belnefen.fragment.Ui.screen;
import static com.belnefen.fragment.Ui.toast;
import static org.junit.Assert.assertEquals;

/** Issue 3's playlist jobs (LibraryFragment type 7, MediaPlayListFragment) in the started app. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

	private ActivityController<MainActivity> mMain;
	/**
	 * Used to create playlists behind the app and to read their members.
	 */
	private ContentResolver mResolver;

	@Before
	public void setUp() throws Exception {
		mMain = Ui.start();
		mResolver = PhoneHost.app().getContentResolver();
	}

	@After
	public void tearDown() {
		Ui.stop();
	}

	/** A playlist of all three songs, in title order. */
	private long road() {
		long id = Playlist.createPlaylist(mResolver, "Road");
		Playlist.libraryToPlayList(mResolver, id, new MediaBuilder.Builder().type(3).build());
		return id;
	}

	private void openPlaylists() {
		ListView drawer = (ListView) mMain.get().findViewById(R.id.left_drawer);
		// Position 5 is the playlists item, passed as both position and id.
		drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, 5);
		PhoneHost.idle(300);
	}

	private List<String> waitRows(String... expected) {
		// Waits until the rows equal expected exactly and in order; the part of the message after
		// "not" is built once at the call, so on timeout it shows the rows from before the wait.
		Ui.waitFor("rows " + Arrays.asList(expected) + " not " + rows(screen(mMain).getListView()), () -> rows(screen(mMain).getListView()).equals(Arrays.asList(expected)));
		return rows(screen(mMain).getListView());
	}

	@Test
	public void playlistsCreateRenameDuplicateDeleteAndPlayAll() {
		openPlaylists();
		option(mMain, R.id.playlist_create_new);
		Ui.enterName("Mix");
		waitRows("Mix");
		check(mMain, "Mix");
		option(mMain, R.id.playlist_rename);
		Ui.enterName("Rock");
		waitRows("Rock");
		Playlist.createPlaylist(mResolver, "Rock(live)");
		// A playlist created behind the app still shows up, sorted after Rock.
		waitRows("Rock", "Rock(live)");
		check(mMain, "Rock");
		option(mMain, R.id.playlist_duplicate);
		// The duplicate takes the number 1 in parentheses even though Rock(live) exists.
		waitRows("Rock", "Rock(1)", "Rock(live)");
		check(mMain, "Rock");
		option(mMain, R.id.playlist_duplicate);
		waitRows("Rock", "Rock(1)", "Rock(2)", "Rock(live)");

		check(mMain, "Rock(1)");
		option(mMain, R.id.playlist_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting needs confirmation through the dialog's positive button.
		waitRows("Rock", "Rock(2)", "Rock(live)");

		road();
		waitRows("Road", "Rock", "Rock(2)", "Rock(live)");
		Ui.contextMenu(mMain, "Road", "Play all");
		// Play all queues the playlist in its title order and starts with its first song.
		assertEquals(Arrays.asList("Alpha Song", "Beta Song", "Gamma Song"), queueWhenPlaying("Alpha Song"));
	}

	@Test
	public void insidePlaylistPlayCheckedAndDragToReorder() {
		road();
		openPlaylists();
		waitRows("Road");
		click(mMain, "Road");
		waitRows("Alpha Song", "Beta Song", "Gamma Song");

		check(mMain, "Beta Song");
		option(mMain, R.id.playlist_selected);
		// playlist_selected plays only the checked song.
		assertEquals(Arrays.asList("Beta Song"), queueWhenPlaying("Beta Song"));
		option(mMain, R.id.playlist_play_all);
		assertEquals(3, queueWhenPlaying("Alpha Song").size());

		// drag Gamma to the top, save the order: the playlist keeps it
		ListView list = screen(mMain).getListView();
		((com.mobeta.android.dslv.DragSortListView) list).moveItem(2, 0);
		assertEquals(Arrays.asList("Gamma Song", "Alpha Song", "Beta Song"), rows(list));
		option(mMain, R.id.save_order);
		assertEquals(PhoneHost.app().getString(R.string.order_complete), toast());
		back(mMain);
		waitRows("Road");
		click(mMain, "Road");
		// Reopening the playlist reads the saved order back.
		waitRows("Gamma Song", "Alpha Song", "Beta Song");
	}

	@Test
	public void insidePlaylistSaveAsCopyMoveDeleteAndRemove() {
		road();
		long other = Playlist.createPlaylist(mResolver, "Other");
		openPlaylists();
		waitRows("Other", "Road");
		click(mMain, "Road");
		waitRows("Alpha Song", "Beta Song", "Gamma Song");

		check(mMain, "Alpha Song");
		option(mMain, R.id.playlist_save_as);
		Ui.enterName("Saved");
		// Save as writes only the checked song to a new playlist named Saved.
		assertEquals(Arrays.asList("Alpha Song"), titles(Playlist.getPlaylist(mResolver, "Saved")));

		// As the expected rows require, checks toggle and stay set after an action: Alpha, still
		// checked from save-as, is unchecked here, so only Beta is copied; next Beta is unchecked
		// and Gamma checked, so only Gamma moves, leaving Road with Alpha and Beta and Other with
		// Beta and Gamma.
		check(mMain, "Alpha Song");
		check(mMain, "Beta Song");
		option(mMain, R.id.playlist_copy_to);
		Ui.pick("Other");
		Ui.waitFor("copy message", () -> PhoneHost.app().getString(R.string.copy_complete).equals(toast()));
		check(mMain, "Beta Song");
		check(mMain, "Gamma Song");
		option(mMain, R.id.playlist_move_to);
		Ui.pick("Other");
		waitRows("Alpha Song", "Beta Song");
		Ui.waitFor("move message", () -> PhoneHost.app().getString(R.string.move_complete).equals(toast()));
		assertEquals(Arrays.asList("Beta Song", "Gamma Song"), titles(other));

		check(mMain, "Alpha Song");
		option(mMain, R.id.playlist_delete_from);
		waitRows("Beta Song");
		// Removing the last song through its context menu leaves Road empty.
		Ui.contextMenu(mMain, "Beta Song", PhoneHost.app().getString(R.string.delete_playlist));
		waitRows();
	}

	@Test
	public void currentQueueShowsAsListAndItsPlaylistCannotBeChanged() {
		long road = road();
		openPlaylists();
		waitRows("Road");
		Ui.contextMenu(mMain, "Road", "Play all");
		queueWhenPlaying("Alpha Song");
		// The current playlist button shows the playing queue as a list.
		screen(mMain).getView().findViewById(R.id.current_playlist).performClick();
		waitRows("Alpha Song", "Beta Song", "Gamma Song");
		back(mMain);
		waitRows("Road");

		click(mMain, "Road");
		waitRows("Alpha Song", "Beta Song", "Gamma Song");
		check(mMain, "Alpha Song");
		option(mMain, R.id.playlist_delete_from);
		// Road feeds the playing queue, so removing songs from it is refused and its rows stay.
		assertEquals(PhoneHost.app().getString(R.string.not_modify_playlist), toast());
		waitRows("Alpha Song", "Beta Song", "Gamma Song");

		// another list over the playlist, then back; then re-created (rotation), opening on the
		// main list, and back: the playlist's songs show again
		mMain.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		waitRows("Alpha Song", "Beta Song", "Gamma Song");
		back(mMain);
		waitRows("Alpha Song", "Beta Song", "Gamma Song");
		mMain.recreate();
		back(mMain);
		waitRows("Alpha Song", "Beta Song", "Gamma Song");
	}

	/**
	 * Member titles sorted by play_order, the order the playlist plays in.
	 */
	private List<String> titles(long playlist) {
		List<String> titles = new java.util.ArrayList<>();
		android.database.Cursor c = mResolver.query(android.provider.MediaStore.Audio.Playlists.Members.getContentUri(
				"external", playlist), new String[] {"title"}, null, null, "play_order");
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		return titles;
	}
}
