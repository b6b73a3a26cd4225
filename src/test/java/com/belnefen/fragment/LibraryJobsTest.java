/*
 * Opens the library lists (artists, albums, songs, composers, genres) through
 * MainActivity.onMainListItemSelected on three test songs and follows them down to playback, as a
 * user would. Each test starts the app with Ui.start and ends it with Ui.stop, while Ui's rows,
 * click and queueWhenPlaying poll the shown list or the playback service until the expected state
 * appears. Some tests delete songs from the media store through delete to check that open lists
 * follow, and songId reads a song's id to check playlist membership.
 */
package com.belnefen.fragment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.PlayerActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.utils.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static com.belnefen.fragment.Ui.back;
import static com.belnefen.fragment.Ui.click;
import static com.belnefen.fragment.Ui.clickHeader;
import static com.belnefen.fragment.Ui.contextMenu;
import static com.belnefen.fragment.Ui.queueWhenPlaying;
import static com.belnefen.fragment.Ui.rows;
import static com.belnefen.fragment.Ui.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 3's library jobs in the started app, on the three test songs scanned into the media store. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Reassigned when a test restarts the app, so tearDown stops whichever instance is current.
	 */
	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		mMain = Ui.start();
	}

	@After
	public void tearDown() {
		Ui.stop();
	}

	@Test
	public void artistThenAlbumThenSongPlays() {
		// rows(mMain, first) waits until the named row comes first and then returns all rows in
		// their shown order.
		mMain.get().onMainListItemSelected(1, MainActivity.TAG_ARTIST, "Artists");
		assertEquals(Arrays.asList("Anna Artist", "Bob Band"), rows(mMain, "Anna Artist"));
		click(mMain, "Anna Artist");
		assertEquals(Arrays.asList("First Album"), rows(mMain, "First Album"));
		click(mMain, "First Album");
		assertEquals(Arrays.asList("Alpha Song", "Beta Song"), rows(mMain, "Alpha Song"));
		click(mMain, "Beta Song");
		// Tapping a song in an album queues that album's songs in order, plays the tapped one and
		// brings the player screen to the top.
		assertEquals(Arrays.asList("Alpha Song", "Beta Song"), queueWhenPlaying("Beta Song"));
		assertTrue(PhoneHost.top() instanceof PlayerActivity);
	}

	@Test
	public void albumShuffleThenSongPlays() {
		mMain.get().onMainListItemSelected(2, MainActivity.TAG_ALBUM, "Albums");
		assertEquals(Arrays.asList("First Album", "Second Album"), rows(mMain, "First Album"));
		click(mMain, "First Album");
		rows(mMain, "Alpha Song");
		// Shuffling the open album queues its two songs with shuffle on.
		screen(mMain).getView().findViewById(R.id.ib_shuffle).performClick();
		Ui.waitFor("shuffled album", () -> PhoneHost.service().getCurrentShuffleStatus()
				&& PhoneHost.service().getSongCount() == 2);
		click(mMain, "Alpha Song");
		// Compared as sets because shuffle fixes no order.
		assertEquals(new HashSet<>(Arrays.asList("Alpha Song", "Beta Song")), new HashSet<>(queueWhenPlaying("Alpha Song")));
	}

	@Test
	public void songsHaveSectionsAndIndexerShuffleAndPlay() {
		mMain.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		assertEquals(Arrays.asList("Alpha Song", "Beta Song", "Gamma Song"), rows(mMain, "Alpha Song"));
		ListView list = screen(mMain).getListView();
		StringBuilder sections = new StringBuilder();
		// Reads the section header at adapter positions 1 to 3; each song row shows its title's
		// first letter, giving A, B and G.
		for (int i = 1; i <= 3; i++) {
			sections.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.header_view)).getText());
		}
		assertEquals("ABG", sections.toString());

		// a touch scroll shows the indexer; touching its last section selects that section's first row
		LibraryFragment songs = (LibraryFragment) screen(mMain);
		// A touch scroll followed by idle makes the section indexer visible.
		songs.onScrollStateChanged(list, LibraryFragment.SCROLL_STATE_TOUCH_SCROLL);
		songs.onScrollStateChanged(list, LibraryFragment.SCROLL_STATE_IDLE);
		View indexer = songs.getView().findViewById(R.id.section_indexer);
		assertEquals(View.VISIBLE, indexer.getVisibility());
		// The touch lands 2 pixels above the indexer's bottom, in its last section, G.
		indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, indexer.getHeight() - 2, 0));
		indexer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, indexer.getHeight() - 2, 0));
		PhoneHost.idle(100);
		// position adds the header count to the row index, as ListView's selected position does.
		assertEquals(Ui.position(list, "Gamma Song"), list.getSelectedItemPosition());
		// After two more seconds without a touch the indexer is hidden again.
		PhoneHost.idle(2000);
		assertEquals(View.INVISIBLE, indexer.getVisibility());

		songs.getView().findViewById(R.id.ib_shuffle).performClick();
		Ui.waitFor("shuffled songs", () -> PhoneHost.service().getCurrentShuffleStatus()
				&& PhoneHost.service().getSongCount() == 3);
		click(mMain, "Gamma Song");
		// All three songs are queued, with the tapped one current.
		assertEquals(3, queueWhenPlaying("Gamma Song").size());
	}

	@Test
	public void songContextMenuPlaysAddsToPlaylistAndQueue() {
		long rock = Playlist.createPlaylist(PhoneHost.app().getContentResolver(), "Rock list");
		mMain.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		rows(mMain, "Alpha Song");
		contextMenu(mMain, "Beta Song", "Add to queue");
		// Nothing is playing yet, so adding to the queue only shows this toast.
		assertEquals(PhoneHost.app().getString(R.string.not_support_demo), ShadowToast.getTextOfLatestToast());

		contextMenu(mMain, "Beta Song", "Add to playlist");
		Ui.pick("Rock list");
		// songId looks up Beta's media store id to find it among the playlist's members.
		assertTrue(Playlist.getIsExistPlayList(PhoneHost.app().getContentResolver(),
				android.provider.MediaStore.Audio.Playlists.Members.getContentUri("external", rock), songId("Beta Song")));

		contextMenu(mMain, "Beta Song", "Play");
		assertEquals(Arrays.asList("Beta Song"), queueWhenPlaying("Beta Song"));
		contextMenu(mMain, "Gamma Song", "Add to queue");
		// Once Beta plays alone, adding Gamma appends it as the second queue entry, index 1.
		Ui.waitFor("queued song", () -> PhoneHost.service().getSongCount() == 2);
		assertEquals("Gamma Song", PhoneHost.service().getSpecificSong(1).title);
	}

	@Test
	public void composerOpensItsAlbumSongs() {
		// Composers and genres are opened with a null tag.
		mMain.get().onMainListItemSelected(4, null, "Composers");
		assertEquals(Arrays.asList("Carl Composer", "Dora Composer"), rows(mMain, "Carl Composer"));
		click(mMain, "Dora Composer");
		assertEquals(Arrays.asList("Gamma Song"), rows(mMain, "Gamma Song"));
	}

	@Test
	public void genreArtistsAlbumsAndSongs() {
		mMain.get().onMainListItemSelected(5, null, "Genres");
		assertEquals(Arrays.asList("Jazz", "Rock"), rows(mMain, "Jazz"));
		click(mMain, "Rock");
		assertEquals(Arrays.asList("Anna Artist"), rows(mMain, "Anna Artist"));
		// clickHeader taps the list's first header, which here opens the artist's albums and then
		// the album's songs.
		clickHeader(mMain);
		assertEquals(Arrays.asList("First Album"), rows(mMain, "First Album"));
		clickHeader(mMain);
		assertEquals(Arrays.asList("Alpha Song", "Beta Song"), rows(mMain, "Alpha Song"));
		click(mMain, "Beta Song");
		assertEquals(Arrays.asList("Alpha Song", "Beta Song"), queueWhenPlaying("Beta Song"));
	}

	@Test
	public void artistListFollowsTheMediaStoreAndAddToQueueNeedsAQueue() {
		mMain.get().onMainListItemSelected(1, MainActivity.TAG_ARTIST, "Artists");
		rows(mMain, "Anna Artist");
		// both join loaders deliver again: the list pairs their new cursors
		delete("Gamma Song");
		Ui.waitFor("Bob Band gone", () -> rows(screen(mMain).getListView()).equals(Arrays.asList("Anna Artist")));

		// a saved playlist whose songs are gone: the next start queues nothing
		com.belnefen.utils.MediaSharedPreference.setMediabuilder(PhoneHost.app(),
				new com.belnefen.media.MediaBuilder.Builder().type(3).keyColumn("_id").lKey(-1).build());
		PhoneHost.shutdown();
		// The new controller replaces mMain so tearDown stops it.
		mMain = PhoneHost.startApp();
		mMain.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		rows(mMain, "Alpha Song");
		contextMenu(mMain, "Beta Song", "Add to queue");
		// With the restored list queuing nothing, adding to the queue reports that there is no
		// playlist.
		assertEquals(PhoneHost.app().getString(R.string.no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailAndAlbumScreensKeepTheirListsAndHeaders() {
		mMain.get().onMainListItemSelected(1, MainActivity.TAG_ARTIST, "Artists");
		rows(mMain, "Anna Artist");
		click(mMain, "Anna Artist");
		rows(mMain, "First Album");
		// the activity is re-created (rotation), opening on the main list: back shows the artist's albums
		mMain.recreate();
		back(mMain);
		assertEquals(Arrays.asList("First Album"), rows(mMain, "First Album"));

		mMain.get().onMainListItemSelected(2, MainActivity.TAG_ALBUM, "Albums");
		Ui.waitFor("albums", () -> rows(screen(mMain).getListView()).equals(Arrays.asList("First Album", "Second Album")));
		click(mMain, "Second Album");
		rows(mMain, "Gamma Song");
		// another list over the album, then back: the album header is there again
		mMain.get().onMainListItemSelected(3, MainActivity.TAG_SONG, "Songs");
		rows(mMain, "Alpha Song");
		back(mMain);
		rows(mMain, "Gamma Song");
		// The album screen keeps its single header when it comes back from the back stack.
		assertEquals(1, screen(mMain).getListView().getHeaderViewsCount());
		// the album's only song leaves the media store: the album shows empty
		delete("Gamma Song");
		// Gamma is Second Album's only song.
		Ui.waitFor("empty album", () -> rows(screen(mMain).getListView()).isEmpty());
	}

	/**
	 * Removes every media store row whose title matches, not just the first.
	 */
	private static void delete(String title) {
		PhoneHost.app().getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				"title=?", new String[] {title});
	}

	private static long songId(String title) {
		android.database.Cursor c = PhoneHost.app().getContentResolver().query(
				android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "title=?",
				new String[] {title}, null);
		// The title must exist: with no row, moveToFirst returns false and getLong fails.
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}
}
