/*
 * Types into the action bar's search field and checks the suggestions the app builds: their rows,
 * their group headers and what tapping them opens or plays. type expands the search item and sets
 * the query without submitting, and tap passes a position straight to the field's suggestion
 * listener, so both go through the app's own handlers. Each test starts and stops the app through
 * Ui.
 */
package com.belnefen.fragment;

import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.belnefen.fragment.Ui.queueWhenPlaying;
import static com.belnefen.fragment.Ui.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3's search suggestions (MainActivity.updateCursor, MusicSuggestionAdapter) in the started app. */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionTest {

	private ActivityController<MainActivity> mMain;

	@Before
	public void setUp() throws Exception {
		mMain = Ui.start();
	}

	@After
	public void tearDown() {
		Ui.stop();
	}

	/** Opens the search field of the action bar and types the text. */
	private SearchView type(String text) {
		MenuItem item = shadowOf(mMain.get()).getOptionsMenu().findItem(R.id.menu_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// false sets the text without submitting; the idle gives the suggestions time to load.
		search.setQuery(text, false);
		PhoneHost.idle(300);
		return search;
	}

	/** Taps a suggestion: the search field hands it to the app's suggestion listener. */
	private static void tap(SearchView search, int position) {
		// The listener sits in a private SearchView field, read by reflection and called as a tap
		// on that row would.
		SearchView.OnSuggestionListener listener = ReflectionHelpers.getField(search, "mOnSuggestionListener");
		listener.onSuggestionClick(position);
		PhoneHost.idle(300);
	}

	@Test
	public void typingSuggestsArtistsAlbumsSongsThatOpenOrPlay() {
		// "b" matches one artist, two albums through the b in Album, and one song.
		SearchView search = type("b");
		CursorAdapter adapter = (CursorAdapter) search.getSuggestionsAdapter();
		List<String> rows = new ArrayList<>();
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, search);
			rows.add(((TextView) row.findViewById(R.id.tv_main_text)).getText().toString());
			TextView header = (TextView) row.findViewById(R.id.header_view);
			// Only the first row of each group shows a header, carrying the group's count.
			if (header.getVisibility() == View.VISIBLE) {
				headers.add(header.getText().toString());
			}
		}
		assertEquals(Arrays.asList("Bob Band", "First Album", "Second Album", "Beta Song"), rows);
		assertEquals(Arrays.asList("Artists (1)", "Albums (2)", "Songs (1)"), headers);

		// Row 0 is the artist Bob Band, whose list opens on Second Album.
		tap(search, 0);
		assertEquals(Arrays.asList("Second Album"), rows(mMain, "Second Album"));
		// A fresh query, then row 3, the song, plays it alone.
		tap(type("b"), 3);
		assertEquals(Arrays.asList("Beta Song"), queueWhenPlaying("Beta Song"));
	}

	@Test
	public void typingOnClosesTheLastSuggestions() {
		android.database.Cursor last = ((CursorAdapter) type("b").getSuggestionsAdapter()).getCursor();
		type("be");
		// Typing on replaces the adapter's cursor and closes the old one.
		assertTrue(last.isClosed());
	}
}
