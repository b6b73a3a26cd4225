/*
 * Shows library rows (title, optional subtitle, album art) from one of two sources picked by an
 * integer mode: a Cursor in modes 2 and 6, or a key list plus a key-to-array map in modes 4, 9 and
 * 12. changeCursor or changeCache sets the source and the mode, then refreshes the list. getCount
 * and getView switch on that same mode to pick which source to read, and any other mode yields
 * zero rows. Each row stores a holder carrying its key, and its art is loaded asynchronously from
 * an album-art content URI.
 */
package com.belnefen.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.belnefen.audio.R;
import com.belnefen.model.ItemViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryDetailBaseAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final Context mContext;
	private ImageLoader mImageLoader;
	private Cursor mCursor;
	/**
	 * Gives the row order; each entry is looked up in mCache to get that row's String array.
	 */
	private ArrayList<Long> mCacheKeyList;
	private HashMap<Long, String[]> mCache;
	private int mType;

	public LibraryDetailBaseAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance();
		// The shared ImageLoader instance is initialised again each time an adapter is built.
		mImageLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	public void changeCursor(Cursor cursor, int type) {
		mCursor = cursor;
		mType = type;
		notifyDataSetChanged();
	}

	/**
	 * Unchecked casts; an argument that is not an ArrayList or HashMap fails here with
	 * ClassCastException, while wrong element types only fail later when rows are read.
	 */
	public void changeCache(Object cacheKeyList, Object cache, int type) {
		mCacheKeyList = (ArrayList<Long>) cacheKeyList;
		mCache = (HashMap<Long, String[]>) cache;
		mType = type;
		notifyDataSetChanged();
	}

	/**
	 * After this, the cursor modes need a new changeCursor before the list asks for its count
	 * again, since getCount reads mCursor directly.
	 */
	public void closeCursor() {
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public int getCount() {

		int count = 0;
		switch (mType) {
		// cursor backed modes
		case 2:
		case 6:
			count = mCursor.getCount();
			break;
		// cache backed modes
		case 4:
		case 9:
		case 12:
			count = mCacheKeyList.size();
			break;

		default:
			break;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ItemViewModel viewModel;

		// A new view builds its holder once and keeps it as the tag, so recycled views skip the
		// findViewById calls; the header is hidden only at inflation.
		if (convertView == null) {
			view = mInflater.inflate(R.layout.library_list_item, null);
			viewModel = new ItemViewModel();
			viewModel.mainText = (TextView) view
					.findViewById(R.id.tv_main_text);
			viewModel.subText = (TextView) view.findViewById(R.id.tv_sub_text);
			viewModel.albumArt = (ImageView) view
					.findViewById(R.id.iv_album_art);
			view.setTag(viewModel);

			final TextView headerView = (TextView) view
					.findViewById(R.id.header_view);
			headerView.setVisibility(View.GONE);

		} else {
			view = convertView;
			viewModel = (ItemViewModel) view.getTag();
		}

		String uri = "content://media/external/audio/albumart/";
		String title = "";
		String subText = "";
		// Stays -9999 for modes outside the switch, so the holder gets that key with an empty
		// title.
		long key = -9999L;

		String[] composer_values;
		long albumID;
		switch (mType) {
		case 2:
		case 6:

			mCursor.moveToPosition(position);

			// The _ID serves as both art URI suffix and key; for example 42 gives
			// ".../albumart/42" and key 42.
			albumID = mCursor.getLong(mCursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			uri += albumID;
			title = mCursor.getString(mCursor.getColumnIndex("album"));
			subText = mCursor.getString(mCursor.getColumnIndex("artist"));
			key = albumID;
			break;
		case 9:

			// Element 0 goes into the URI and element 1 is the title; a null subtitle hides the
			// sub line, and the key comes from the list, not the array.
			String[] genre_values = mCache.get(mCacheKeyList.get(position));
			uri += genre_values[0];
			title = genre_values[1];
			subText = null;
			key = mCacheKeyList.get(position);
			break;
		case 4:
		case 12:

			composer_values = mCache.get(mCacheKeyList.get(position));

			uri += composer_values[0];
			title = composer_values[1];
			subText = composer_values[2];

			// Element 0 doubles as the key, so it must parse as a long or NumberFormatException is
			// thrown.
			key = Long.valueOf(composer_values[0]);
			break;
		default:
			break;

		}

		// Resets to the placeholder first so a recycled view does not show the previous row's art
		// while the new image loads.
		viewModel.albumArt
				.setImageResource(R.drawable.albumart_mp_unknown);

		mImageLoader.displayImage(uri, viewModel.albumArt);
		viewModel.mainText.setText(title);

		if (subText == null) {
			viewModel.subText.setVisibility(View.GONE);
		} else {
			viewModel.subText.setVisibility(View.VISIBLE);
			viewModel.subText.setText(subText);
		}
		viewModel.key = key;

		return view;
	}

}
