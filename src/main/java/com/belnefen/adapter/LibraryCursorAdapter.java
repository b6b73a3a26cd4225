/*
 * Binds media cursor rows into list rows that show a main text, an optional sub text, album art
 * and alphabetic section headers. For types 3 and 9, a speaker icon marks the song that is
 * playing. changeCursor sets the type and the optional join cursor and resizes the header-state
 * array before swapping the cursor in. newView builds a ViewHolder and stores it under the key
 * TAG.hashCode(). bindView fills it, decides headers from the previous row's text and caches the
 * result per position, then sets the view's plain tag to {id, main text, sub text} for callers.
 * Album art is loaded asynchronously by the shared Universal Image Loader instance from the media
 * provider's albumart URI.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.belnefen.audio.R;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.StringUtils;

import java.nio.charset.Charset;

public class LibraryCursorAdapter extends CursorAdapter {

	private static final String TAG = "LibraryCursorAdapter";

	/**
	 * A new int array starts filled with 0, so every position begins as STATE_UNKNOWN.
	 */
	private static final int STATE_UNKNOWN 		= 0;
	private static final int STATE_HEADER_ROW 	= 1;
	private static final int STATE_NORMAL_ROW 	= 2;
	
	/**
	 * One entry per cursor row, so it must be rebuilt whenever the cursor changes;
	 * changeCursor(Cursor, Cursor, int) does that, but a plain swapCursor or the inherited
	 * changeCursor(Cursor) does not.
	 */
	private int[] mRowState;
	private int mType = 0;
	/**
	 * For types 1 and 6, a cursor whose column 1 holds an artist id and whose "_id" holds an album
	 * id, used to pick album art.
	 */
	private Cursor mJoinCursor = null;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private PlaybackService mPlaybackService;
	/**
	 * When false, no row is marked with the speaker icon.
	 */
	private boolean mIsCurrentList = false;

	/**
	 * Holder Class
	 */
	private static class ViewHolder{
		ImageView albumArt;
		TextView headerView;
		TextView mainText;
		TextView subText;
	}

	public LibraryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		
		mImageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so only the first adapter sets its
		// configuration and later ones reuse it.
		if(!mImageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
    		.threadPoolSize(4)
    		.threadPriority(Thread.MAX_PRIORITY)
			.memoryCache(new WeakMemoryCache())
    		.denyCacheImageMultipleSizesInMemory()
			.build();
			mImageLoader.init(config);
		}
		
		// Images are cached in memory, start loading after 300 ms, decode as ALPHA_8, and show the
		// unknown-album picture while loading or when the URI is empty.
		mOptions = new DisplayImageOptions.Builder()
            	.cacheInMemory(true)		// imageloader 자체 캐싱 - 이미지 사용시에는 true
            	.delayBeforeLoading(300)
				.bitmapConfig(Bitmap.Config.ALPHA_8)
            	.showImageForEmptyUri(R.drawable.albumart_mp_unknown)
            	.showImageOnLoading(R.drawable.albumart_mp_unknown)
            	.showImageOnLoading(R.drawable.albumart_mp_unknown)
            	.build();
		
		L.disableLogging();
		mPlaybackService = PlaybackService.get(context);

		mRowState = c == null ? null : new int[c.getCount()];
	}

	/**
	 * UI Thread에서 전달받은 데이터를 이용하여 어댑터 처리
	 * @param cursor
	 * @param joinCursor
	 * @param type
	 */
	public void changeCursor(Cursor cursor, Cursor joinCursor, int type) {
		// Type, join cursor and row states are set before swapCursor because the redraw it
		// triggers runs bindView, which reads all three.
		mType = type;
		mJoinCursor = joinCursor;
		
		// cursor가 바뀌므로 mRowState 도 새로 만들어야함..
		mRowState = cursor == null ? null : new int[cursor.getCount()]; 
		
		// 데이터 변경
		swapCursor(cursor);
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {		
		return super.swapCursor(newCursor);
	}
	
	public void setCurrentList(boolean isCurrentList) {
		mIsCurrentList = isCurrentList;
	}
	
	/**
	 * iso-8859-1 로 손실 없이 변환되는지 체크
	 * @param val
	 * @return
	 */
	private boolean isLatin1(String val){
		// Encodes to ISO-8859-1 and decodes again; characters the charset lacks become '?', so
		// "Café" comes back equal (true) and "가" comes back as "?" (false).
		Charset latin1Charset = Charset.forName("iso-8859-1");
		String result = new String(val.getBytes(latin1Charset), latin1Charset);
		
		if (result.equals(val))
			return true;
		else
			return false;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder sits under a keyed tag because the plain tag is overwritten with the String[]
		// at the end of each bind.
		final ViewHolder viewHolder = (ViewHolder)view.getTag(TAG.hashCode());

		// Negative means no album art, which selects the placeholder branch further down.
		long albumID = -9999;
		int idxMainText = -1;
		String subText = null;
		long audioID = -9999;
		
		switch(mType){
		case 2:
			idxMainText = cursor.getColumnIndex("album");
			albumID = cursor.getLong(cursor.getColumnIndex("_id"));
			subText = cursor.getString(cursor.getColumnIndex("artist"));
			audioID = albumID;
			break;
		// Scans the join cursor from its start for the first row whose column 1 equals this artist
		// id and uses that row's "_id" for the art. With no match, albumID stays -9999 and the
		// placeholder is shown.
		case 1:
		case 6:
			long artistID = cursor.getLong(cursor.getColumnIndex("_id"));
			if (mJoinCursor != null && !mJoinCursor.isClosed() && mJoinCursor.moveToFirst()){
				do{
					if (artistID == mJoinCursor.getLong(1)){
						albumID = mJoinCursor.getLong(mJoinCursor.getColumnIndex("_id"));
						break;
					}
				} while(mJoinCursor.moveToNext());
			}
			idxMainText = cursor.getColumnIndex("artist");
			audioID = artistID;
			break;
		case 3:
			idxMainText = cursor.getColumnIndex("title");
			final ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			albumID = cursor.getLong(cursor.getColumnIndex("album_id"));
			subText = cursor.getString(cursor.getColumnIndex("artist")) +" - "+ cursor.getString(cursor.getColumnIndex("album"));
			audioID = cursor.getLong(cursor.getColumnIndex("_id"));
			long pID = -1;
			// The playing song's id is fetched only for the current list while playback is playing
			// or paused; otherwise pID stays -1.
			if (mIsCurrentList && mPlaybackService.isPlayingOrPause())
				pID = mPlaybackService.getCurrentSong().id;
			// 재생중인 곡 표시
			if (pID == audioID)
				arrow.setImageResource(R.drawable.icon_speaker);
			else
				arrow.setImageResource(R.drawable.icon_list_arr);
			break;
		case 7:
			idxMainText = cursor.getColumnIndex("name");
			audioID = cursor.getLong(cursor.getColumnIndex("_id"));
			// Rows of this type show no art; with no sub text, the main text is centred.
			viewHolder.albumArt.setVisibility(View.GONE);
			break;
		case 9:
			idxMainText = cursor.getColumnIndex("title");
			final ImageView arrow2 = (ImageView) view.findViewById(R.id.arrow);
			albumID = cursor.getLong(cursor.getColumnIndex("album_id"));
			subText =  cursor.getString(cursor.getColumnIndex("artist"));
			// This type takes the song id from "audio_id" rather than "_id", and it never shows a
			// header.
			audioID = cursor.getLong(cursor.getColumnIndex("audio_id"));
			long cID = -1;
			if (mIsCurrentList && mPlaybackService.isPlayingOrPause())
				cID = mPlaybackService.getCurrentSong().id;
			// 재생중인 곡 표시
			if (cID == audioID)
				arrow2.setImageResource(R.drawable.icon_speaker);
			else
				arrow2.setImageResource(R.drawable.icon_list_arr);
			viewHolder.headerView.setVisibility(View.GONE);
			break;    
		}
		// A null or empty main text is shown as the unknown-media string.
		String mainText = cursor.getString(idxMainText);
		if (mainText == null || mainText.equals(""))
			mainText = context.getString(R.string.media_unknown);
		
		if (mType == 2 || mType == 3 
				|| mType == 1 || mType == 6){
			boolean header = false;
			int position = cursor.getPosition();
			
			// A known state is reused. An unknown one is worked out once: row 0 always gets a
			// header, and any other row gets one when StringUtils puts the previous row's text in
			// a different section. The cursor is then put back to this row.
			switch(mRowState[position]){
			case STATE_HEADER_ROW:
				header = true;
				break;
			case STATE_NORMAL_ROW:
				header = false;
				break;
			case STATE_UNKNOWN:
			default:
				if (position == 0){
					header = true;
				}
				else{
					cursor.moveToPosition(position-1);
					String prevMainText = cursor.getString(idxMainText);
					if (!StringUtils.isInTheSameSection(prevMainText, mainText)) 
						header = true;

					cursor.moveToPosition(position);
				}
				
				// Cached per position, so scrolling back to a row does not move the cursor again.
				mRowState[position] = header ? STATE_HEADER_ROW : STATE_NORMAL_ROW;
				break;
			}
			if (header){
				char sectionCharacter = StringUtils.getSectionCharacter(mainText);
				viewHolder.headerView.setText(String.valueOf(sectionCharacter));
				viewHolder.headerView.setVisibility(View.VISIBLE);				
			}
			else
				viewHolder.headerView.setVisibility(View.GONE);
		}
		
		if (albumID >= 0){
			// Cancels any load still pending for this recycled ImageView, so a late image from its
			// previous row cannot replace the new one.
			mImageLoader.cancelDisplayTask(viewHolder.albumArt);
			String uri = "content://media/external/audio/albumart/"+Long.toString(albumID);
			mImageLoader.displayImage(uri, viewHolder.albumArt, mOptions);
		} else {
			// a recycled row keeps neither the art nor a pending load of the row it showed before
			mImageLoader.cancelDisplayTask(viewHolder.albumArt);
			viewHolder.albumArt.setImageResource(R.drawable.albumart_mp_unknown);
		}
		
		if (mainText != null){
			viewHolder.mainText.setVisibility(View.VISIBLE);
			viewHolder.mainText.setText(mainText);
		} 
		else
			viewHolder.mainText.setVisibility(View.GONE);
		
		if (subText != null){
			// a recycled row that was centred without sub text is no longer centred
			RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) viewHolder.mainText.getLayoutParams();
			// Passing 0 as the anchor removes the CENTER_VERTICAL rule.
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			viewHolder.mainText.setLayoutParams(layoutParams);
			viewHolder.subText.setVisibility(View.VISIBLE);
			viewHolder.subText.setText(subText);
		} 
		else{
			RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) viewHolder.mainText.getLayoutParams();
			// Without sub text, the main text is centred vertically in the row.
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			viewHolder.mainText.setLayoutParams(layoutParams);
			viewHolder.subText.setVisibility(View.GONE);
		}
		
		// subText may be null here; callers read this array from the view's tag.
		String[] audioInfo ={String.valueOf(audioID), mainText, subText};
		view.setTag(audioInfo);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.library_list_item, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.mainText  = (TextView) view.findViewById(R.id.tv_main_text);
		viewHolder.subText   = (TextView) view.findViewById(R.id.tv_sub_text);
		viewHolder.albumArt  = (ImageView)view.findViewById(R.id.iv_album_art);
		viewHolder.headerView= (TextView) view.findViewById(R.id.header_view);
		
		// New rows start with the placeholder until bindView loads their art.
		viewHolder.albumArt.setImageResource(R.drawable.albumart_mp_unknown);
		view.setTag(TAG.hashCode(), viewHolder);
	
		return view;
	}
	
}
