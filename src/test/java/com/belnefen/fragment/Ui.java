package com.belnefen.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.audio.MainActivity;
import com.belnefen.audio.R;
import com.belnefen.host.PhoneHost;
import com.belnefen.media.Song;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the library jobs do on the app's screens, as a user would. */
final class Ui {

	private Ui() {
	}

	/** The test songs in the media store, and the app started on them. */
	static ActivityController<MainActivity> start() throws Exception {
		// the test songs play slowly, so the song a job started is still the current one
		PhoneHost.speed = 0.01;
		PhoneHost.installMusic();
		return PhoneHost.startApp();
	}

	static void stop() {
		PhoneHost.speed = 1;
		PhoneHost.shutdown();
	}

	/** The list screen that MainActivity shows, once its rows are loaded. */
	static ListFragment screen(ActivityController<MainActivity> main) {
		waitFor("a list screen", () -> main.get().getFragmentManager().findFragmentById(R.id.main_content) instanceof ListFragment);
		return (ListFragment) main.get().getFragmentManager().findFragmentById(R.id.main_content);
	}

	/** The main text of each row (headers and footers left out). */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.tv_main_text);
			rows.add(text == null ? "" : text.getText().toString());
		}
		return rows;
	}

	/** The rows of the screen, after waiting until it lists the given first row. */
	static List<String> rows(ActivityController<MainActivity> main, String first) {
		waitFor("rows starting with " + first + " (" + screen(main) + ")", () -> {
			List<String> rows = rows(screen(main).getListView());
			return !rows.isEmpty() && rows.get(0).equals(first);
		});
		return rows(screen(main).getListView());
	}

	static int position(ListView list, String row) {
		int i = rows(list).indexOf(row);
		assertTrue("no row " + row + " in " + rows(list), i >= 0);
		return i + list.getHeaderViewsCount();
	}

	/** Taps the row with that main text. */
	static void click(ActivityController<MainActivity> main, String row) {
		ListView list = screen(main).getListView();
		int p = position(list, row);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getItemIdAtPosition(p));
		PhoneHost.idle(300);
	}

	/** The back key: the platform pops the fragment back stack (Robolectric's activity would only finish). */
	static void back(ActivityController<MainActivity> main) {
		main.get().getFragmentManager().popBackStackImmediate();
		PhoneHost.idle(300);
	}

	/** Taps the list's first header. */
	static void clickHeader(ActivityController<MainActivity> main) {
		ListView list = screen(main).getListView();
		list.getAdapter().getView(0, null, list).performClick();
		PhoneHost.idle(300);
	}

	/** Long-presses the row and picks the item of the context menu that opens. */
	static void contextMenu(ActivityController<MainActivity> main, String row, String item) {
		ListView list = screen(main).getListView();
		PhoneHost.idle(100);
		View child = list.getChildAt(position(list, row) - list.getFirstVisiblePosition());
		assertTrue("no context menu", list.showContextMenuForChild(child));
		pick(item);
	}

	/** Taps the item of the list in the dialog on top (context menu, playlist picker). */
	static void pick(String item) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		boolean menu = dialog instanceof AlertDialog;
		ListView items = menu ? ((AlertDialog) dialog).getListView() : (ListView) dialog.findViewById(R.id.playlist_dialog);
		for (int i = 0; i < items.getCount(); i++) {
			View v = items.getAdapter().getView(i, null, items);
			String label = menu ? items.getAdapter().getItem(i).toString()
					: ((TextView) v.findViewById(R.id.tv_main_text)).getText().toString();
			if (item.equals(label)) {
				items.performItemClick(v, i, items.getItemIdAtPosition(i));
				PhoneHost.idle(300);
				return;
			}
		}
		fail("no item " + item);
	}

	/** Types a name into the name dialog on top and accepts it. */
	static void enterName(String name) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.playlist_name)).setText(name);
		dialog.findViewById(R.id.create).performClick();
		PhoneHost.idle(300);
	}

	/** Picks the item of the current options menu (action bar or overflow). */
	static void option(ActivityController<MainActivity> main, int id) {
		PhoneHost.idle(100);
		MenuItem item = shadowOf(main.get()).getOptionsMenu().findItem(id);
		assertTrue("no menu item " + id, item != null && item.isVisible());
		main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		PhoneHost.idle(300);
	}

	/** Taps the check box of the row. */
	static void check(ActivityController<MainActivity> main, String row) {
		ListView list = screen(main).getListView();
		list.getAdapter().getView(position(list, row), null, list).findViewById(R.id.iv_check).performClick();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 8000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			PhoneHost.idle(50);
		}
	}

	/** The titles of the service's queue, once it plays the given song. */
	static List<String> queueWhenPlaying(String title) {
		waitFor("playing " + title + " (" + toast() + ", " + PhoneHost.service().getSongCount() + " songs, "
				+ PhoneHost.service().getMediaBuilder() + ")", () -> PhoneHost.service().getSongCount() > 0
				&& title.equals(PhoneHost.service().getCurrentSong().title));
		PhoneHost.idle(100);
		List<String> titles = new ArrayList<>();
		for (Song song : PhoneHost.service().getSongs()) {
			titles.add(song.title);
		}
		return titles;
	}
}
