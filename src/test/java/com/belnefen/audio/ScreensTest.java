/*
 * Drives the started app under Robolectric to check the tag editor, the search results and the
 * information and guide screens. Each test begins with music files from PhoneHost.installMusic and
 * an app from PhoneHost.startApp, and PhoneHost.shutdown ends both. Screens are reached by
 * clicking through the drawer and folder list, or by sending the same intents the app builds
 * (openEditor, search). waitFor repeatedly calls PhoneHost.idle so that background work, such as
 * the song scan or the media library update, can finish before the assertions.
 */
package com.belnefen.audio;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.adapter.FolderBaseAdapter;
import com.belnefen.fragment.FolderFragment;
import com.belnefen.host.PhoneHost;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6 in the started app: the tag editor from the folder screen, the search results, the
 * information screen and the guide.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Installed files in the order installMusic returns them; the tests rely on index 0 being
	 * alpha.mp3 and indexes 1 and 2 being the beta and gamma files.
	 */
	private List<File> mFiles;
	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		mFiles = PhoneHost.installMusic();
		mMain = PhoneHost.startApp();
	}

	@After
	public void tearDown() {
		PhoneHost.shutdown();
	}

	/** Folders -> Music -> check alpha.mp3 -> edit tag: the editor shows its tags; save writes them. */
	@Test
	public void folderEditTagShowsAndSavesTags() throws Exception {
		MainActivity main = mMain.get();
		// The drawer is clicked only after the service has finished scanning for songs.
		waitFor(() -> PhoneHost.service().getIsFinishSearchSongs());
		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Position 4 of the drawer leads to the folder screen, which is then looked up by
		// MainActivity.TAG_FOLDER.
		drawer.performItemClick(null, 4, 4);
		PhoneHost.idle(100);
		FolderFragment folders = (FolderFragment) main.getFragmentManager().findFragmentByTag(MainActivity.TAG_FOLDER);
		final ListView list = folders.getListView();
		// The list has header views, so its adapter is a HeaderViewListAdapter that must be
		// unwrapped to reach getSelectedFile.
		final FolderBaseAdapter adapter = (FolderBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> adapter.getCount() == 1 && adapter.getSelectedFile(0).getName().equals("Music"));
		// performItemClick counts header rows, so the first real row sits at
		// getHeaderViewsCount(); opening Music should list three entries.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		waitFor(() -> adapter.getCount() == 3);
		// The row is found by file name, so the order of the folder listing does not matter;
		// clicking its check view marks the file for the menu action.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getSelectedFile(i).getName().equals("alpha.mp3")) {
				adapter.getView(i, null, list).findViewById(R.id.iv_check).performClick();
			}
		}
		// The toast text serves as the failure message, so if the editor did not open, the app's
		// refusal message shows why.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(R.id.folder_edit_tag));
		PhoneHost.idle(100);
		assertTrue(ShadowToast.getTextOfLatestToast(), PhoneHost.top() instanceof TagEditActivity);

		TagEditActivity editor = (TagEditActivity) PhoneHost.top();
		assertEquals("Alpha Song", text(editor, R.id.tag_title));
		assertEquals("Anna Artist", text(editor, R.id.tag_artist));
		assertEquals("First Album", text(editor, R.id.tag_album));
		assertEquals("Rock", text(editor, R.id.tag_genre));
		assertEquals("2001", text(editor, R.id.tag_year));

		((EditText) editor.findViewById(R.id.tag_title)).setText("Alpha Edited");
		((EditText) editor.findViewById(R.id.tag_genre)).setText("Jazz");
		editor.findViewById(R.id.tag_save).performClick();
		assertTrue(editor.isFinishing());

		// The file is read back from disk with mp3agic. This proves the save was written, and that
		// the untouched artist was kept.
		ID3v2 tag = new Mp3File(mFiles.get(0)).getId3v2Tag();
		assertEquals("Alpha Edited", tag.getTitle());
		assertEquals("Jazz", tag.getGenreDescription());
		assertEquals("Anna Artist", tag.getArtist());
		// The media library learns of the new title later, so the MediaStore row is polled rather
		// than read once.
		waitFor(() -> "Alpha Edited".equals(libraryTitle(mFiles.get(0))));
	}

	/** Cancel leaves the file as it was. */
	@Test
	public void tagEditCancelChangesNothing() throws Exception {
		File beta = mFiles.get(1);
		// The whole file is captured so that any write, even to bytes outside the tag, fails the
		// comparison.
		byte[] before = Files.readAllBytes(beta.toPath());
		TagEditActivity editor = openEditor(beta);
		assertEquals("Beta Song", text(editor, R.id.tag_title));
		((EditText) editor.findViewById(R.id.tag_title)).setText("Changed");
		editor.findViewById(R.id.tag_cancel).performClick();

		assertTrue(editor.isFinishing());
		assertArrayEquals(before, Files.readAllBytes(beta.toPath()));
	}

	/** A genre that is no ID3 genre name is refused: the message shows and the file stays as it was. */
	@Test
	public void tagEditUnknownGenreIsRefused() throws Exception {
		File gamma = mFiles.get(2);
		byte[] before = Files.readAllBytes(gamma.toPath());
		TagEditActivity editor = openEditor(gamma);
		((EditText) editor.findViewById(R.id.tag_genre)).setText("No Such Genre");
		editor.findViewById(R.id.tag_save).performClick();

		// A refused save keeps the editor open so the value can be corrected.
		assertFalse(editor.isFinishing());
		assertEquals(editor.getString(R.string.genre_wrong_name), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(before, Files.readAllBytes(gamma.toPath()));
	}

	/** A file whose tags cannot be read: the message shows and the editor closes. */
	@Test
	public void tagEditUnreadableFileShowsMessage() throws Exception {
		File broken = new File(PhoneHost.musicDir(), "broken.mp3");
		// A text file with an .mp3 name; the editor gives up during setup, so it is already
		// finishing when returned.
		Files.write(broken.toPath(), "not an mp3".getBytes());
		TagEditActivity editor = openEditor(broken);

		assertTrue(editor.isFinishing());
		assertEquals(editor.getString(R.string.tag_edit_noinfo_err), ShadowToast.getTextOfLatestToast());
	}

	/** Search submit: the matching songs are listed; a tap queues the song and opens the player. */
	@Test
	public void searchListsMatchesAndTapPlays() {
		// The lowercase query matches the title "Beta Song", so matching does not depend on case.
		SearchResultActivity results = search("beta");
		ListView list = results.getListView();
		assertEquals(1, list.getCount());
		assertEquals("Beta Song", text(list.getAdapter().getView(0, null, list), R.id.tv_main_text));

		// The item id from the adapter is passed, so a click handler that looks songs up by id
		// still gets the right one.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		PhoneHost.idle(100);
		assertTrue(PhoneHost.top() instanceof PlayerActivity);
		// Playback starts in the background, so the playing state and current title are polled.
		waitFor(() -> PhoneHost.service().isPlaying() && "Beta Song".equals(PhoneHost.service().getCurrentSong().title));
	}

	/** A query that matches no title shows the empty text. */
	@Test
	public void searchWithoutMatchShowsEmptyText() {
		SearchResultActivity results = search("nothing like this");
		ListView list = results.getListView();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, results.findViewById(android.R.id.empty).getVisibility());
		assertEquals(results.getString(R.string.search_no_result), text(results, android.R.id.empty));
	}

	/** Drawer -> information shows name and version; its quick guide opens the guide; a tap closes it. */
	@Test
	public void informationOpensGuideThatClosesOnTap() {
		ListView drawer = (ListView) mMain.get().findViewById(R.id.left_drawer);
		// Position 6 of the drawer opens the information screen.
		drawer.performItemClick(null, 6, 6);
		PhoneHost.idle(100);
		InformationActivity info = (InformationActivity) PhoneHost.top();
		assertEquals("Belnefen 1.0", text(info, R.id.about_belnefen));

		info.findViewById(R.id.quick_guide).performClick();
		PhoneHost.idle(100);
		GuideActivity guide = (GuideActivity) PhoneHost.top();
		guide.findViewById(R.id.guide_img).performClick();
		assertTrue(guide.isFinishing());
	}

	/** Starts the editor with the intent the folder screen's edit-tag action builds. */
	private static TagEditActivity openEditor(File file) {
		Intent intent = new Intent(PhoneHost.app(), TagEditActivity.class).putExtra("key", file.getAbsolutePath());
		// setup() drives the activity through create, start and resume, so state set in onCreate,
		// including an immediate finish, is visible to the caller.
		return Robolectric.buildActivity(TagEditActivity.class, intent).setup().get();
	}

	/** What the search box submits: ACTION_SEARCH with the query, to the searchable activity. */
	private static SearchResultActivity search(String query) {
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(PhoneHost.app(), SearchResultActivity.class)
				.putExtra(SearchManager.QUERY, query).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PhoneHost.app().startActivity(intent);
		PhoneHost.idle(100);
		return (SearchResultActivity) PhoneHost.top();
	}

	/**
	 * Returns the MediaStore title of the row whose DATA column equals the file's canonical path,
	 * or null if there is no such row. The IOException from getCanonicalPath is rethrown unchecked
	 * so the method can be used inside a BooleanSupplier lambda.
	 */
	private static String libraryTitle(File file) {
		try (Cursor c = PhoneHost.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Audio.Media.TITLE}, MediaStore.Audio.Media.DATA + " = ?",
				new String[] {file.getCanonicalPath()}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Polls up to 100 times, calling PhoneHost.idle(50) between checks. The final assert checks
	 * the condition once more, so a condition still false after the last round fails the test.
	 */
	private static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			PhoneHost.idle(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Reads the text of a TextView by id from an activity's layout.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Same as the activity version, but for a single view such as a list row.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
