/*
 * Shows search results from a MergeCursor whose rows are artists, albums or songs, and infers each
 * row's type from the columns it has. bindView puts a section header on the first row of each run
 * of one type and caches that choice per position in mRowState. The header shows a localized label
 * plus that type's count from mCounts. getSelectedInfo turns a tapped row into a MediaBuilder
 * describing what to open. Both getItemType and getSelectedInfo move the shared cursor and put it
 * back.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.belnefen.audio.R;
import com.belnefen.media.MediaBuilder;

public class MusicSuggestionAdapter extends CursorAdapter {

	private Context mContext;
	/**
	 * Indexed by type minus one: 0 artists, 1 albums, 2 songs.
	 */
	private int[] mCounts;
	private String mImageUri;
	private ImageLoader mImageLoader;
	/**
	 * One entry per row, sized once from the constructor's cursor; it stays STATE_UNKNOWN (0)
	 * until the row is first bound.
	 */
	private int[] mRowState;

	private static final String TAG = MusicSuggestionAdapter.class
			.getSimpleName();

	private static final int STATE_UNKNOWN = 0;
	private static final int STATE_HEADER_ROW = 1;
	private static final int STATE_NORMAL_ROW = 2;

	public MusicSuggestionAdapter(Context context, MergeCursor cursor,
			int[] counts) {
		super(context, cursor, false);

		mContext = context;
		mRowState = (cursor == null) ? null : new int[cursor.getCount()];
		mCounts = counts;
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));

		mImageUri = "content://media/external/audio/albumart/";
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context)
				.inflate(R.layout.search_list_item, null, false);
	}

	/**
	 * Saves and restores the cursor position because bindView calls this while the cursor sits on
	 * the row being bound.
	 */
	private int getItemType(int position) {

		final Cursor c = getCursor();
		final int curPos = c.getPosition();
		c.moveToPosition(position);
		int type = findItemType(c);

		c.moveToPosition(curPos);
		return type;
	}

	// 1 = artist row, 2 = album row, 3 = song row
	private int findItemType(Cursor cursor) {
		int type = 3;
		int titleId = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
		if (titleId < 0) {
			int albumArtId = cursor
					.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
			if (albumArtId > 0) {
				type = 2;
			} else {
				type = 1;
			}
		}
		return type;
	}

	/**
	 * Each type maps to its own exeScreen, type and keyColumn: artist 2/6/ARTIST_ID, album
	 * 3/11/ALBUM_ID, song 4/3/_ID; all three take lKey from _ID.
	 */
	public MediaBuilder getSelectedInfo(final int position) {

		MediaBuilder mediaBuilder = null;
		final Cursor c = getCursor();
		final int curPos = c.getPosition();
		c.moveToPosition(position);

		final int type = findItemType(c);

		switch (type) {
		case 1:
			mediaBuilder = new MediaBuilder.Builder()
					.exeScreen(2)
					.type(6)
					.keyColumn(MediaStore.Audio.Media.ARTIST_ID)
					.lKey(c.getLong(c.getColumnIndex(BaseColumns._ID)))
					.title(c.getString(c
							.getColumnIndex(MediaStore.Audio.Artists.ARTIST)))
					.build();
			break;
		case 2:
			mediaBuilder = new MediaBuilder.Builder()
					.exeScreen(3)
					.type(11)
					.keyColumn(MediaStore.Audio.Media.ALBUM_ID)
					.lKey(c.getLong(c.getColumnIndex(BaseColumns._ID)))
					.title(c.getString(c
							.getColumnIndex(MediaStore.Audio.Albums.ALBUM)))
					.build();
			break;

		case 3:
			mediaBuilder = new MediaBuilder.Builder()
					.exeScreen(4)
					.type(3)
					.keyColumn(BaseColumns._ID)
					.lKey(c.getLong(c.getColumnIndex(BaseColumns._ID)))
					.title(c.getString(c
							.getColumnIndex(MediaStore.Audio.Media.TITLE)))
					.build();
			break;

		default:
			break;
		}

		c.moveToPosition(curPos);

		return mediaBuilder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final TextView headerView = (TextView) view
				.findViewById(R.id.header_view);
		final TextView mainTextView = (TextView) view
				.findViewById(R.id.tv_main_text);
		final TextView subTextView = (TextView) view
				.findViewById(R.id.tv_sub_text);
		final ImageView artImage = (ImageView) view
				.findViewById(R.id.iv_album_art);

		boolean showHeader = false;

		final int pos = cursor.getPosition();
		final int type = getItemType(pos);
		// A cached state skips comparing with the previous row when a row is bound again.
		switch (mRowState[pos]) {
		case STATE_HEADER_ROW:
			showHeader = true;
			break;
		case STATE_NORMAL_ROW:
			showHeader = false;
			break;
		default:
			// The first row always starts a section; any later row does so only when its type
			// differs from the row above.
			if (pos == 0) {
				showHeader = true;
			} else {
				final int previousType = getItemType(pos - 1);
				if (previousType != type) {
					showHeader = true;
				}
				cursor.moveToPosition(pos); // restore the cursor state
			}
			mRowState[pos] = (showHeader) ? STATE_HEADER_ROW
					: STATE_NORMAL_ROW;
			break;
		}

		if (showHeader) {
			// update the header view specific to this group

			final StringBuilder headerBuilder = new StringBuilder();

			// Artists is the default label if the type falls outside 1 to 3.
			int headerText = R.string.artists;
			switch (type) {
			case 1:
				headerText = R.string.artists;
				break;
			case 2:
				headerText = R.string.albums;
				break;
			case 3:
				headerText = R.string.songs;
				break;

			default:
				break;
			}
			// For example, type 2 with mCounts {3,5,10} gives the albums label followed by
			// search_result formatted with 5.
			headerBuilder.append(mContext.getString(headerText)).append(
					mContext.getString(R.string.search_result,
							mCounts[type - 1]));

			headerView.setText(headerBuilder.toString());
			headerView.setVisibility(View.VISIBLE);
		} else {
			headerView.setVisibility(View.GONE);
		}

		String strMain = "";
		String strSub = "";
		String artColumn = "";

		// Artist rows leave strSub and artColumn empty, so their subtitle and art views are hidden
		// below.
		switch (type) {
		case 1:
			strMain = MediaStore.Audio.Media.ARTIST;
			break;
		case 2:
			strMain = MediaStore.Audio.Media.ALBUM;
			// Album rows build the art URI from their own _ID, and song rows build it from
			// ALBUM_ID.
			artColumn = MediaStore.Audio.Media._ID;
			strSub = MediaStore.Audio.Media.ARTIST;
			break;
		case 3:
			strMain = MediaStore.Audio.Media.TITLE;
			artColumn = MediaStore.Audio.Media.ALBUM_ID;
			strSub = MediaStore.Audio.Media.ALBUM;
			break;

		default:
			break;
		}

		mainTextView.setText(cursor.getString(cursor.getColumnIndex(strMain)));

		if (strSub.length() > 0) {
			subTextView.setText(cursor.getString(cursor.getColumnIndex(strSub)));
			subTextView.setVisibility(View.VISIBLE);
		} else {
			subTextView.setVisibility(View.GONE);
		}
		if (artColumn.length() > 0) {
			artImage.setImageResource(R.drawable.albumart_mp_unknown);
			artImage.setVisibility(View.VISIBLE);
			mImageLoader.displayImage(mImageUri
					+ cursor.getString(cursor.getColumnIndex(artColumn)),
					artImage);
		} else {
			artImage.setVisibility(View.GONE);
		}

	}
}
