/*
 * Binds song rows from a cursor, each with a check mark and a speaker icon, and supports
 * drag-to-reorder without touching the cursor. The two-argument changeCursor must be used: it sets
 * the mode, picks the key column, builds a checked-state map with every key false, and clears the
 * reorder mapping. mListMapping maps display positions to cursor positions and stores only the
 * entries that differ from identity; getItem, getItemId, getView and getDropDownView all translate
 * through it. Callers read the reordering via getOrderChangeStatus and the checks via
 * getCurrentCache.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.audio.R;
import com.belnefen.media.Song;
import com.belnefen.service.PlaybackService;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayListCursorAdapter extends CursorAdapter implements
		OnClickListener, DragSortListView.DragSortListener {

	/**
	 * Maps each row's key column value to its checked state.
	 */
	private HashMap<Long, Boolean> mCheckedCache;
	private Cursor mCursor;
	private int mType;
	private String mKeyColumn;
	private boolean mIsCurrentList = false;
	/**
	 * Display position to cursor position; a missing key means the row is in its original place.
	 */
	private SparseIntArray mListMapping = new SparseIntArray();

	private PlaybackService mPlaybackService;

	public MediaPlayListCursorAdapter(Context context, Cursor c,
			boolean autoRequery) {

		super(context, c, autoRequery);

		mPlaybackService = PlaybackService.get(context);

	}

	/**
	 * Modes 3, 8, 11 and 14 key rows by "_id"; every other mode uses "audio_id".
	 */
	private void setKeyColumn() {
		switch (mType) {
		case 3:
		case 8:
		case 11:
		case 14:
			mKeyColumn = "_id";
			break;
		default:
			mKeyColumn = "audio_id";
			break;
		}
	}

	public void resetMappings() {
		mListMapping.clear();
	}

	/**
	 * Rows sharing a key share one map entry and therefore one check state; the cursor is left on
	 * its first row.
	 */
	private void setPlaylistAllDataToCache(Cursor cursor) {
		mCursor = cursor;
		mCheckedCache = new HashMap<Long, Boolean>();

		if (cursor != null && cursor.moveToFirst()) {
			do {
				mCheckedCache.put(
						cursor.getLong(cursor.getColumnIndex(mKeyColumn)),
						false);
			} while (cursor.moveToNext());

			cursor.moveToFirst();
		}

	}

	public SparseIntArray getOrderChangeStatus() {
		return mListMapping;

	}

	// if user access playing list, set true.
	public void setCurrentList(boolean isCurrentList) {
		mIsCurrentList = isCurrentList;
	}

	public void changeCursor(int type, Cursor cursor) {
		mType = type;
		// Must run before setPlaylistAllDataToCache, which reads rows through mKeyColumn.
		setKeyColumn();
		setPlaylistAllDataToCache(cursor);
		resetMappings();
		super.changeCursor(cursor);

	}

	/**
	 * Changes only keys already in the map and does not refresh visible rows.
	 */
	public void setAllCheck(boolean isCheck) {
		for (Map.Entry<Long, Boolean> entry : mCheckedCache.entrySet()) {
			entry.setValue(isCheck);
		}
	}

	public Cursor getCurrentCursor() {
		return mCursor;
	}

	public HashMap<Long, Boolean> getCurrentCache() {
		return mCheckedCache;
	}

	public String getKeyColumn() {
		return mKeyColumn;
	}

	@Override
	public Object getItem(int position) {
		// get(position, position) falls back to the same index when no reorder entry exists.
		return super.getItem(mListMapping.get(position, position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mListMapping.get(position, position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mListMapping.get(position, position),
				convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return super.getDropDownView(mListMapping.get(position, position),
				convertView, parent);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.tv_main_text);
		TextView subText = (TextView) view.findViewById(R.id.tv_sub_text);
		TextView subNextText = (TextView) view
				.findViewById(R.id.tv_sub_next_text);

		ImageView chkImg = (ImageView) view.findViewById(R.id.iv_check);
		ImageView speakerImg = (ImageView) view.findViewById(R.id.iv_speaker);

		String strMain = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE));
		String strSub = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		String strSubNext = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Media.ALBUM));

		mainText.setText(strMain);
		subText.setText(strSub);
		subNextText.setText(strSubNext);

		// The bound cursor must be the one passed to changeCursor, so that each key is already in
		// mCheckedCache; the unboxed lookup below needs an entry.
		long audioID = cursor.getLong(cursor.getColumnIndex(mKeyColumn));

		chkImg.setOnClickListener(this);
		// onClick reads this tag to know which key to toggle.
		chkImg.setTag(audioID);

		setCheckBox(chkImg, mCheckedCache.get(audioID));

		final long key;
		// -9999 stands for "no speaker" when this is not the current list or nothing is playing or
		// paused.
		if (!mIsCurrentList || !mPlaybackService.isPlayingOrPause()) {
			key = -9999;
		} else {
			final Song info = mPlaybackService.getCurrentSong();
			key = info.id;
		}

		// -9999 marks "nothing playing"
		if (key != audioID || key == -9999) {
			speakerImg.setVisibility(View.GONE);
		} else {
			speakerImg.setVisibility(View.VISIBLE);
		}

		view.setTag(audioID);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(
				R.layout.media_playlist_item, null);
	}

	@Override
	public void onClick(View view) {

		final ImageView targetView = (ImageView) view;
		// The tag is the Long key set in bindView.
		final long audioId = (Long) targetView.getTag();
		final boolean isChecked = mCheckedCache.get(audioId);

		mCheckedCache.put(audioId, !isChecked);

		setCheckBox(targetView, !isChecked);

	}

	private void setCheckBox(ImageView targetView, boolean isCheck) {
		if (isCheck) {
			targetView.setImageResource(R.drawable.icon_list_check_on);
		} else {
			targetView.setImageResource(R.drawable.icon_list_check_off);
		}
	}

	@Override
	public void drop(int from, int to) {
		if (from == to)
			return;

		// Example with an empty mapping, from=1, to=3: positions 1 and 2 take the entries of 2 and
		// 3, then position 3 takes cursor row 1, giving the display order 0,2,3,1.
		int posCursor = mListMapping.get(from, from);
		if (from > to) {
			for (int i = from; i > to; --i) {
				int k = mListMapping.get(i - 1, i - 1);
				mListMapping.put(i, k);
			}
		} else {
			for (int i = from; i < to; ++i) {
				int k = mListMapping.get(i + 1, i + 1);
				mListMapping.put(i, k);
			}
		}
		mListMapping.put(to, posCursor);
		// Drops identity entries so the mapping stays sparse, for example after an item is moved
		// back to where it started.
		cleanMapping();
		notifyDataSetChanged();

	}

	/**
	 * Collects the keys first, because deleting while indexing by keyAt would shift the entries
	 * still to be checked.
	 */
	private void cleanMapping() {
		ArrayList<Integer> toRemove = new ArrayList<Integer>();

		int size = mListMapping.size();
		for (int i = 0; i < size; ++i) {
			if (mListMapping.keyAt(i) == mListMapping.valueAt(i))
				toRemove.add(mListMapping.keyAt(i));
		}

		size = toRemove.size();
		for (int i = 0; i < size; ++i) {
			mListMapping.delete(toRemove.get(i));
		}
	}

	/**
	 * Intermediate drags and removals are ignored; only drop changes the mapping.
	 */
	@Override
	public void drag(int from, int to) {
	}

	@Override
	public void remove(int which) {
	}

}
