/*
 * Backs a list from either a Cursor or a composer cache, depending on the type given to
 * changeCursor. For type 4 (marked as composer) it builds the composer names and each composer's
 * distinct album ids from the cursor once. Types 5 and 7 read rows straight from the cursor, and
 * type 7 (playlists) also keeps per-row check states keyed by position. getView puts a String[]
 * tag on each row view for callers to read; other types give zero rows.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.audio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryBaseAdapter extends BaseAdapter {
	private Context mContext;

	private final LayoutInflater mInflater;
	/**
	 * Chooses the row count and the binding; only 4, 5 and 7 produce rows.
	 */
	private int mType;
	
	private Cursor mCursor;	
	/**
	 * Distinct composer names in first-seen order; a row position indexes this list.
	 */
	private ArrayList<String> mComposerCache = null;
	/**
	 * For each composer, the distinct album ids taken from cursor column 2.
	 */
	private HashMap<String, ArrayList<Long>> mAlbumCountCache = null;

	private HashMap<Integer, Boolean> mCheckedCache;

	public LibraryBaseAdapter(Context context) {		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}

	/**
	 * 커서 변경시 작동함.
	 * @param cr
	 */
	public void changeCursor(Cursor cr, int type) {
		mCursor = cr;
		mType = type;		
		
		// The composer cache is built only the first time; later type-4 calls keep it, even with a
		// new cursor. Type 7 resets all check states on every call.
		if(type == 4 && mComposerCache == null) {
			setComposerCache(mCursor);
		} else if(type == 7) {
			setPlaylistAllDataToCache(mCursor);
		}
		notifyDataSetChanged();
	}

	/**
	 * 재생목록 전체를 체크 해제 상태로 CheckBox Cache 초기화함.
	 * @param cursor
	 */
	private void setPlaylistAllDataToCache(Cursor cursor) {
		mCheckedCache = new HashMap<Integer, Boolean>();
		// Adds one false entry per cursor row, then leaves the cursor on its first row.
		if (cursor != null && cursor.moveToFirst()){
			int pCnt = 0;
			do{
				mCheckedCache.put(pCnt, false);
				pCnt++;
			}while(cursor.moveToNext());
			cursor.moveToFirst();
		}
	}	
	public HashMap<Integer, Boolean> getCheckedCache() { return mCheckedCache; }

	/**
	 * 현재 cursor 리턴
	 */
	public Cursor getCursor(){
		return mCursor;
	}

	/**
	 * cursor close
	 */
	public void closeCursor() {
		// Afterwards, changeCursor must supply a new cursor before types 5 or 7 are drawn again.
		mCursor.close();
		mCursor = null;
	}

	private void setComposerCache(Cursor mCursor) {
		mComposerCache = new ArrayList<String>();
		mAlbumCountCache = new HashMap<String, ArrayList<Long>>();
		String composer;
		// Reads from the cursor's current position onward, composer from column 1 and album id
		// from column 2, and skips null or empty composers. Rows (A,10), (A,10), (A,11), (B,12)
		// give composers [A, B] with albums A:[10, 11] and B:[12].
		while(mCursor.moveToNext()) {
			composer = mCursor.getString(1);		// composer
			if (composer != null && !composer.equals("")) {
				// composer cache
				if(!mComposerCache.contains(composer)) {
					mComposerCache.add(composer);
				}

				// album cache
				if(mAlbumCountCache.containsKey(composer)) {
					ArrayList<Long> albumCache = mAlbumCountCache.get(composer);
					if(!albumCache.contains(mCursor.getLong(2))) {
						albumCache.add(mCursor.getLong(2));		// album id					
					}
				} else {
					ArrayList<Long> albumCache = new ArrayList<Long>();
					albumCache.add(mCursor.getLong(2));
					mAlbumCountCache.put(composer, albumCache);
				}
			}
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		switch(mType) {
		case 5:
		case 7:
			count = mCursor.getCount();
			break;
		case 4:
			count = mComposerCache.size();
			break;
		}
		return count;
	}

	@Override
	public Object getItem(int position){
		// Row data is not given out here; callers read the String[] tag that getView sets on the
		// view.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 리스트 타입에 따라 tag 설정.
	 * composer : {composer, 앨범이 하나일 때 albumID, null}
	 * 그 외     : {_id, name, null}
	 */
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		View view;		

		if(convertView == null) {	
			// The layout is chosen only when a new view is inflated; a recycled view keeps the
			// layout it was inflated with.
			int rID = mType == 7 ? 
					R.layout.library_list_playlist_item : R.layout.library_list_simple_item;
			view = mInflater.inflate(rID, null);
		} else {
			view = convertView;
		}
		
		TextView mainText = (TextView)view.findViewById(R.id.tv_main_text);
		
		// 타입에 따라 tag 설정
		switch(mType) {
		// composer spec
		case 4:
			String composer = mComposerCache.get(pos);
			ArrayList<Long> albumCache = mAlbumCountCache.get(composer);
			String albumIDStr = null;
			// The album id goes into the tag only when the composer has exactly one album: in the
			// example above A gets null and B gets "12".
			if(albumCache.size() == 1) {
				albumIDStr = String.valueOf(albumCache.get(0));
			}
			mainText.setText(mComposerCache.get(pos));
			String[] compInfo = {composer, albumIDStr, null};
			view.setTag(compInfo);
			break;

		case 5:
			// The cursor is moved to the row before its columns are read by name.
			mCursor.moveToPosition(pos);
			String text = mCursor.getString(mCursor.getColumnIndex("name"));
			mainText.setText(text);

			String id = mCursor.getString(mCursor.getColumnIndex("_id"));
			String[] artAlbInfo ={id, text, null};
			view.setTag(artAlbInfo);			

			break;	

		// playlist spec
		case 7:
			mCursor.moveToPosition(pos);
			String playlistName = mCursor.getString(mCursor.getColumnIndex("name"));
			mainText.setText(playlistName);
			long playlistId = mCursor.getLong(mCursor.getColumnIndex("_id"));

			// 체크박스에 position 저장
			ImageView chkImg = (ImageView)view.findViewById(R.id.iv_check);
			// The position is stored on the check image so the listener toggles the row this view
			// shows now.
			chkImg.setTag(pos);
			chkImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView target = (ImageView)v;
					int checkPos = (Integer)target.getTag();
					boolean isCheck = mCheckedCache.get(checkPos) ? false:true;
					mCheckedCache.put(checkPos, isCheck);
					setCheckBox(target, isCheck);
				}
			});
			// Redrawn from the cache so that a recycled row does not keep its previous row's check
			// state.
			setCheckBox(chkImg, mCheckedCache.get(pos));

			String[] playlistInfo = {String.valueOf(playlistId), playlistName, null};
			view.setTag(playlistInfo);

			break;
		default:
			// Other types tag the view with an empty string instead of an array.
			view.setTag("");			
			break;			
		}	

		return view;
	}
	
	private void setCheckBox(ImageView chkImg, boolean isCheck) {
		if (isCheck) {
			chkImg.setImageResource(R.drawable.icon_list_check_on);
		} else {
			chkImg.setImageResource(R.drawable.icon_list_check_off);
		}
	}

}
