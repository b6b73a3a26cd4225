/*
 * Binds cursor rows to a title, a formatted duration and a 1-based sequence number taken from the
 * cursor position. When setCurrentList(true) was called and the playback service is playing or
 * paused, the row whose _ID matches the current song shows a speaker icon instead of its number.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore.Audio.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belnefen.audio.R;
import com.belnefen.media.Song;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;

public class PlayListCursorAdapter extends CursorAdapter {

	private final Drawable mSpeakerIcon;
	private boolean mIsCurrentList = false;

	private PlaybackService mPlaybackService;

	public PlayListCursorAdapter(Context context, Cursor c,
			boolean autoRequery) {

		super(context, c, autoRequery);

		this.mSpeakerIcon = context.getResources().getDrawable(
				R.drawable.icon_speaker);
		mPlaybackService = PlaybackService.get(context);
	}

	/**
	 * The type argument is ignored; this only swaps the cursor.
	 */
	public void changeCursor(Cursor cursor, int type) {
		super.changeCursor(cursor);
	}

	// if user access playing list, set true.
	public void setCurrentList(boolean isCurrentList) {
		mIsCurrentList = isCurrentList;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		TextView mainText = (TextView) view.findViewById(R.id.tv_main_text);
		TextView subText = (TextView) view.findViewById(R.id.tv_sub_text);
		TextView seqText = (TextView) view.findViewById(R.id.tv_seq);

		String strMain;
		String strSub;
		int iSeq = -1;
		long duration;
		long key;

		final long playingKey;
		// -1 means no speaker icon for this list.
		if (!mIsCurrentList || !mPlaybackService.isPlayingOrPause()) {
			playingKey = -1;
		} else {
			final Song info = mPlaybackService.getCurrentSong();
			playingKey = info.id;
		}

		strMain = cursor.getString(cursor.getColumnIndex(Media.TITLE));
		duration = cursor.getLong(cursor.getColumnIndex(Media.DURATION));
		// A zero duration falls back to MediaUtils.getDuration on the DATA path; any exception is
		// swallowed and leaves the duration at 0.
		if (duration == 0) {
			// fall back to reading the duration from the file itself
			try {
				duration = MediaUtils.getDuration(cursor.getString(cursor
						.getColumnIndex(Media.DATA))) / 1000;
			} catch (Exception e) {
			}
		}

		strSub = MediaUtils.makeTimeString(duration / 1000);
		key = cursor.getLong(cursor.getColumnIndex(Media._ID));

		if (playingKey != key) {
			// Cursor position plus one, so the first row shows 1.
			iSeq = cursor.getPosition() + 1;
		}

		// A null title leaves whatever text a recycled view already held.
		if (strMain != null)
			mainText.setText(strMain);

		if (strSub != null)
			subText.setText(strSub);

		if (iSeq == -1) {
			seqText.setCompoundDrawablesWithIntrinsicBounds(mSpeakerIcon, null,
					null, null);
			seqText.setText("");
		} else {
			seqText.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			seqText.setText(String.valueOf(iSeq));
		}

		// The row's _ID becomes the view tag for click handling.
		view.setTag(key);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.playlist_item,
				null);
	}

}
