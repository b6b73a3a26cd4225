/*
 * Drives the app's folder screen, opened from the drawer, on the three test songs in Music, as a
 * user would: browsing, playing, shuffling, adding to a playlist, and the file jobs create,
 * rename, copy-paste and delete. Each test starts the app with Ui.start and ends it with Ui.stop.
 * The Ui helpers tap rows, toggle check boxes and pick options, then poll with waitFor until the
 * screen, the playback service or the latest toast shows the expected result. count reads the
 * media store to confirm what the jobs scanned after they changed files on disk.
 */
package com.belnefen.fragment;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.utils.Playlist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.belnefen.fragment.Ui.check;
import static com.belnefen.fragment.Ui.click;
import static com.belnefen.fragment.Ui.option;
import static com.belnefen.fragment.Ui.queueWhenPlaying;
import static com.belnefen.fragment.Ui.rows;
import static com.belnefen.fragment.Ui.screen;
import static com.belnefen.fragment.Ui.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 3's folder jobs (FolderFragment) in the started app, on the test songs in Music/. */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {

	/**
	 * Recreated in each setUp; every helper reads the current screen through it.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * The three song files where they sit in Music; tests measure or delete them directly to set
	 * up a case behind the app's back.
	 */
	private List<File> mSongs;

	@Before
	public void setUp() throws Exception {
		mMain = Ui.start();
		mSongs = Arrays.asList(new File(PhoneHost.musicDir(), "alpha.mp3"), new File(PhoneHost.musicDir(), "beta.mp3"),
				new File(PhoneHost.musicDir(), "gamma.mp3"));
	}

	@After
	public void tearDown() {
		Ui.stop();
	}

	/** The drawer's folder item, once the service has found the song folders. */
	private void openFolders() {
		// Taps the folder item only once the service's song search flag is set, polling up to
		// Ui.waitFor's 8 second limit.
		Ui.waitFor("song folder search", () -> PhoneHost.service().getIsFinishSearchSongs());
		ListView drawer = (ListView) mMain.get().findViewById(R.id.left_drawer);
		// Position 4 is passed both as the row position and as its id.
		drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
		PhoneHost.idle(300);
	}

	/**
	 * Polls until the given name is anywhere among the rows and then returns all rows; order is
	 * not checked, so callers that need an exact list assert it themselves.
	 */
	private List<String> waitRows(String first) {
		Ui.waitFor("rows with " + first, () -> rows(screen(mMain).getListView()).contains(first));
		return rows(screen(mMain).getListView());
	}

	@Test
	public void songFoldersInAndOutPlayShuffleAndAddToPlaylist() throws Exception {
		openFolders();
		// At the top level only the Music folder is listed.
		assertEquals(Arrays.asList("Music"), waitRows("Music"));
		// a tap on the header row opens nothing
		ListView folders = screen(mMain).getListView();
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		click(mMain, "Music");
		// Compared as sets, so only which songs are listed is checked, not their order.
		assertEquals(new HashSet<>(Arrays.asList("alpha.mp3", "beta.mp3", "gamma.mp3")), new HashSet<>(waitRows("gamma.mp3")));

		click(mMain, "gamma.mp3");
		// Tapping one song queues that song alone, not the whole folder.
		assertEquals(Arrays.asList("Gamma Song"), queueWhenPlaying("Gamma Song"));

		screen(mMain).getView().findViewById(R.id.img_shuffle).performClick();
		// Shuffle queues all three songs of the open folder with shuffle on.
		Ui.waitFor("shuffled folder", () -> PhoneHost.service().getSongCount() == 3 && PhoneHost.service().getCurrentShuffleStatus());

		// check toggles a row's check box; two songs checked and played give a queue of two that
		// starts at Alpha.
		check(mMain, "alpha.mp3");
		check(mMain, "beta.mp3");
		option(mMain, R.id.folder_play);
		assertEquals(2, queueWhenPlaying("Alpha Song").size());

		// An empty playlist made straight through the resolver so the add dialog can offer it; its
		// id is kept to count its members.
		long list = Playlist.createPlaylist(PhoneHost.app().getContentResolver(), "Picked");
		option(mMain, R.id.folder_add_playlist);
		Ui.pick("Picked");
		// Both songs, still checked after the play above, land in the playlist.
		assertEquals(2, count(MediaStore.Audio.Playlists.Members.getContentUri("external", list), null));

		// onKeyUp returns true when the activity takes the back key, here stepping from the Music
		// folder up to the top list.
		assertTrue(mMain.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("Music"), waitRows("Music"));

		// the folder screen's worker thread ends with the screen
		Thread worker = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(FolderFragment.class.getName())).findFirst().get();
		// findFirst().get() throws if no thread has that name, so the worker must be running while
		// the screen is open; after Ui.stop it gets two seconds to end.
		Ui.stop();
		worker.join(2000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void allFoldersCreateRenameCopyPasteAndDelete() throws Exception {
		openFolders();
		waitRows("Music");
		// folder_type switches the listing; Music must still be listed afterwards.
		option(mMain, R.id.folder_type);
		waitRows("Music");

		option(mMain, R.id.folder_create_folder);
		Ui.enterName("Party");
		waitRows("Party");
		check(mMain, "Party");
		option(mMain, R.id.folder_rename);
		Ui.enterName("Dance");
		waitRows("Dance");
		assertFalse(rows(screen(mMain).getListView()).contains("Party"));

		// copy the Music folder into Dance: the media store gets its three songs there too
		check(mMain, "Music");
		// The first folder_copypaste takes the checked Music folder; the second, after the empty
		// Dance folder is opened, pastes it and asks for confirmation.
		option(mMain, R.id.folder_copypaste);
		click(mMain, "Dance");
		Ui.waitFor("empty folder", () -> rows(screen(mMain).getListView()).isEmpty());
		option(mMain, R.id.folder_copypaste);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitRows("Music");
		// count matches _data paths with LIKE, so this pattern counts every scanned file under the
		// copy; the scan ends after the paste, hence the polling.
		Ui.waitFor("pasted songs scanned", () -> count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "%/Dance/Music/%") == 3);

		// delete a song file: its row goes too
		click(mMain, "Music");
		waitRows("alpha.mp3");
		check(mMain, "alpha.mp3");
		option(mMain, R.id.folder_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		PhoneHost.idle(300);
		// The toast is R.string.delete_suc formatted with 0 and 1, and the media store count under
		// the copy drops from 3 to 2.
		assertEquals(PhoneHost.app().getString(R.string.delete_suc, 0, 1), toast());
		assertEquals(2, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "%/Dance/Music/%"));
		assertFalse(rows(screen(mMain).getListView()).contains("alpha.mp3"));

		// a name that another song has is refused
		check(mMain, "beta.mp3");
		option(mMain, R.id.folder_rename);
		Ui.enterName("gamma");
		Ui.waitFor("rename refused", () -> PhoneHost.app().getString(R.string.rename_fail).equals(toast()));
		// The file keeps its name; Dance was created next to Music, under Music's parent folder.
		assertTrue(new File(PhoneHost.musicDir().getParentFile(), "Dance/Music/beta.mp3").exists());

		// rename a folder of songs: their rows follow
		mMain.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitRows("Music");
		check(mMain, "Music");
		option(mMain, R.id.folder_rename);
		Ui.enterName("Tunes");
		// Only beta and gamma remain after the delete above, so two songs are expected under the
		// new name and none under the old.
		Ui.waitFor("renamed songs scanned", () -> count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "%/Dance/Tunes/%") == 2);
		assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "%/Dance/Music/%"));
	}

	@Test
	public void pasteReportsWhatItCouldNotPasteAndPastedSongsPlay() throws Exception {
		// Alpha's length before the pastes, to show that pasting it onto itself leaves the file as
		// it was.
		long size = mSongs.get(0).length();
		// A folder with no songs, made inside Music before the app starts, as the target of the
		// last paste.
		new File(PhoneHost.musicDir(), "empty").mkdir();
		openFolders();
		waitRows("Music");
		option(mMain, R.id.folder_type);

		// a folder pasted into itself and a file pasted where it is stay as they are
		check(mMain, "Music");
		option(mMain, R.id.folder_copypaste);
		click(mMain, "Music");
		// Music pasted into its own folder counts as one failure and makes no nested Music.
		paste(PhoneHost.app().getString(R.string.paste_fail, 1));
		assertFalse(new File(PhoneHost.musicDir(), "Music").exists());
		check(mMain, "alpha.mp3");
		option(mMain, R.id.folder_copypaste);
		// alpha.mp3 pasted into the folder it is already in also counts as one failure.
		paste(PhoneHost.app().getString(R.string.paste_fail, 1));
		assertEquals(size, mSongs.get(0).length());

		// a copied file that is gone is reported; the song pasted with it into a folder that had none plays
		check(mMain, "alpha.mp3");
		check(mMain, "beta.mp3");
		option(mMain, R.id.folder_copypaste);
		// beta.mp3 is deleted after the copy but before the paste, so the paste fails on it while
		// alpha goes through.
		mSongs.get(1).delete();
		click(mMain, "empty");
		paste(PhoneHost.app().getString(R.string.paste_fail, 1));
		// This pattern matches only the pasted copy, not the original alpha in Music.
		Ui.waitFor("pasted song scanned", () -> count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "%/empty/alpha.mp3") == 1);
		check(mMain, "alpha.mp3");
		// Only the pasted alpha is checked, so the queue holds just that song.
		option(mMain, R.id.folder_play);
		assertEquals(Arrays.asList("Alpha Song"), queueWhenPlaying("Alpha Song"));
	}

	/** Pastes into the folder on screen and waits for the paste's end; the scan of what it pasted may still run. */
	private void paste(String result) throws Exception {
		option(mMain, R.id.folder_copypaste);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// All three pastes in the test above expect the same toast text, so the toast check alone
		// could pass on the previous paste's toast; this real-time pause gives the current paste
		// time to finish first.
		Thread.sleep(500);
		Ui.waitFor(result, () -> result.equals(toast()));
		PhoneHost.idle(300);
	}

	@Test
	public void folderActionsRefuseNothingCheckedMixedAndTooManyFiles() throws Exception {
		// A subfolder and 18 copies of alpha make Music hold one folder and 21 songs.
		File extra = new File(PhoneHost.musicDir(), "more");
		extra.mkdir();
		for (int i = 0; i < 18; i++) {
			Files.copy(mSongs.get(0).toPath(), new File(PhoneHost.musicDir(), "copy" + i + ".mp3").toPath());
		}
		openFolders();
		waitRows("Music");
		option(mMain, R.id.folder_type);
		click(mMain, "Music");
		waitRows("more");

		// Nothing is checked yet, so playing is refused.
		option(mMain, R.id.folder_play);
		assertEquals(PhoneHost.app().getString(R.string.check_empty_err), toast());

		// A folder and a file checked together are refused.
		check(mMain, "more");
		check(mMain, "alpha.mp3");
		option(mMain, R.id.folder_play);
		assertEquals(PhoneHost.app().getString(R.string.folder_file_only_err), toast());

		// Tapping more again unchecks it; alpha stays checked, and checking every other row adds
		// beta, gamma and the 18 copies, 21 files in all, one over the 20 the message names.
		check(mMain, "more");
		for (String row : rows(screen(mMain).getListView())) {
			if (!row.equals("more") && !row.equals("alpha.mp3")) {
				check(mMain, row);
			}
		}
		option(mMain, R.id.folder_play);
		assertEquals(String.format(PhoneHost.app().getString(R.string.file_max_err), 20), toast());
	}

	/**
	 * With pathLike null the query has no selection and counts every row of the uri; the cursor is
	 * closed before the count is returned.
	 */
	private static int count(android.net.Uri uri, String pathLike) {
		Cursor c = PhoneHost.app().getContentResolver().query(uri, null, pathLike == null ? null : "_data LIKE ?",
				pathLike == null ? null : new String[] {pathLike}, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
