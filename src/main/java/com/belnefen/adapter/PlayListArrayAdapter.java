/*
 * Shows an in-memory list of Song objects as rows with title, "artist - album", duration and a
 * sequence number. When the playback service is playing or paused, the row whose id matches its
 * current song shows a speaker icon in place of the number. The sequence column width is set from
 * the number of digits in the list size, fixed when the adapter is built.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnefen.audio.R;
import com.belnefen.media.Song;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;

import java.util.ArrayList;

public class PlayListArrayAdapter extends ArrayAdapter<Song> {
	private ArrayList<Song> items = null;
	private Context mContext = null;
	private final Drawable mSpeakerIcon;
	private PlaybackService mPlaybackService;
	private int mPixelSize;
	private int mMaxWidth = 1;

	public PlayListArrayAdapter(Context context, int textViewResourceId,
			ArrayList<Song> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.mContext = context;
		this.mSpeakerIcon = context.getResources().getDrawable(
				R.drawable.icon_speaker);
		mPlaybackService = PlaybackService.get(context);
		// Digit count of the item count, at least 2: 150 items give 3, and 7 items give 1, which
		// is raised to 2.
		mMaxWidth =String.valueOf(items.size()).length();
		mMaxWidth= mMaxWidth==1?2:mMaxWidth;	
		mPixelSize=context.getResources()
				.getDimensionPixelSize(R.dimen.item_font_size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.songlist_item, parent, false);
		}

		final long key;
		if (!mPlaybackService.isPlayingOrPause()) {
			// -1 means no row gets the speaker icon.
			key = -1;
		} else {
			final Song info = mPlaybackService.getCurrentSong();
			key = info.id;
		}

		TextView mainText = (TextView) v.findViewById(R.id.tv_main_text);
		TextView subText = (TextView) v.findViewById(R.id.tv_sub_text);
		TextView timeText = (TextView) v.findViewById(R.id.tv_time_text);
		TextView seqText = (TextView) v.findViewById(R.id.tv_seq);

		View lySeq = v.findViewById(R.id.ly_seq);

		int iSeq = -1;

		Song song = items.get(position);
		String strMain = song.title;
		String strSub = song.artist + " - " + song.album;
		// The song duration is divided by 1000 before formatting.
		String strTime = MediaUtils.makeTimeString(song.duration / 1000);
		long audioID = song.id;

		if (key != audioID) {
			iSeq = position + 1;
		}

		mainText.setText(strMain);
		subText.setText(strSub);
		timeText.setText(strTime);

		if (iSeq == -1) {
			seqText.setCompoundDrawablesWithIntrinsicBounds(mSpeakerIcon, null,
					null, null);
			seqText.setText("");
		} else {
			seqText.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			seqText.setText(String.valueOf(iSeq));
		}
		
		// Half the font pixel size per digit plus 20; for a 31 px font and 3 digits, integer math
		// gives 15*3+20 = 65.
		lySeq.getLayoutParams().width = mPixelSize/2*mMaxWidth+20;

		// Tagging the row with its song id lets click handlers identify the song.
		v.setTag(audioID);

		return v;
	}

}
