/*
 * Shows one media list from MediaStore, loaded by a CursorLoader whose query comes from the
 * MediaBuilder passed to newInstance, under a header with artist, album, year, song count, total
 * time, album art and a shuffle button. The lifecycle order matters: onAttach binds the host
 * callback and image loader, onCreate restores the builder, onCreateView keeps the inflater, and
 * onActivityCreated adds the header and adapter and starts the loader. onLoadFinished fills the
 * header and hands the cursor to the adapter. Taps on a row or on shuffle build a new MediaBuilder
 * that is passed to the host activity.
 */
package com.belnefen.fragment;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.belnefen.adapter.PlayListCursorAdapter;
import com.belnefen.audio.R;
import com.belnefen.media.MediaBuilder;
import com.belnefen.model.MediaModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;

public class PlayListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Argument key under which newInstance stores the MediaBuilder and onCreate reads it back.
	 */
	private static final String KEY_MODEL = "model";
	
	private LayoutInflater mInflater;
	private MediaBuilder mMediaBuilder;
	
	/**
	 * Host activity, set in onAttach; every play request from this fragment goes through it.
	 */
	OnPlayListSelectedListener mCallback;
	
	TextView mTvMain, mTvMedium, mTvBottom, mTvReleased;
	ImageView mImgView;
	ImageButton mIbShuffle;
	
	private ImageLoader mImageLoader;
	
	public interface OnPlayListSelectedListener {
		public void onPlayListItemSelected(MediaBuilder builder);
	}
	
	/**
	 * Keeping the builder in the arguments Bundle lets it survive when the framework re-creates
	 * the fragment, since arguments are restored with it.
	 */
	public static PlayListFragment newInstance(MediaBuilder model) {
		
		PlayListFragment fragment = new PlayListFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_MODEL, model);
		fragment.setArguments(args);
		
		return fragment;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host activity that does not implement OnPlayListSelectedListener fails here with a
        // ClassCastException.
        mCallback = (OnPlayListSelectedListener) activity;
        
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Bundle bundle = getArguments();
    	if(bundle != null) {
    		// Later methods use mMediaBuilder without a null check, so the fragment must be built
    		// through newInstance.
    		mMediaBuilder = (MediaBuilder) bundle.getSerializable(KEY_MODEL);
    	}

    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The adapter exists only after onActivityCreated. The current-list flag is recomputed
    	// here because playback can change while this fragment is paused.
    	if(getListAdapter() != null) {
    		PlayListCursorAdapter adapter = (PlayListCursorAdapter) getListAdapter();
    		adapter.setCurrentList(getIsCurrentList());
    		adapter.notifyDataSetInvalidated();
    	}
    	
    	getActivity().getActionBar().setTitle(mMediaBuilder.getTitle());
    }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	
    	// Kept because onActivityCreated inflates the header with it, after the ListFragment's own
    	// view is returned.
    	mInflater = inflater;
    	
    	return super.onCreateView(inflater, container, savedInstanceState);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// create loader
		if(getListView().getHeaderViewsCount() == 0) {
			
			// The loader id is the media type. Each new list view (first start, return from the
			// back stack, re-creation) gets the header and adapter; initLoader reuses an existing
			// loader, which reports its cursor again.
			View view = mInflater.inflate(R.layout.playlist_header, null);
			mTvMain = (TextView) view.findViewById(R.id.tv_main_text);
			mTvMedium = (TextView) view.findViewById(R.id.tv_medium_text);
			mTvBottom = (TextView) view.findViewById(R.id.tv_bottom_text);
			mTvReleased = (TextView) view.findViewById(R.id.tv_released_text);
			mImgView = (ImageView) view.findViewById(R.id.iv_album_art);
			
			// The header is added before setListAdapter below, the order ListView requires on
			// older platform versions.
			getListView().addHeaderView(view);
			
			mIbShuffle = (ImageButton) view.findViewById(R.id.ib_shuffle);
			mIbShuffle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// Shuffle reuses this list's type, key column and key with isShuffle true and
					// no specific song.
					MediaBuilder mediaBuilder = new MediaBuilder.Builder()
							.exeScreen(4)
							.type(mMediaBuilder.getType())
							.keyColumn(mMediaBuilder.getKeyColumn())
							.lKey(mMediaBuilder.getLKey())
							.isShuffle(true)
							.build();
					
			    	mCallback.onPlayListItemSelected(mediaBuilder);
				}
				
			});
			
	    	// Starts with a null cursor; onLoadFinished supplies the real one.
	    	setListAdapter(new PlayListCursorAdapter(getActivity(), null, false));
	    	
			getLoaderManager().initLoader(mMediaBuilder.getType(), null, this);
		}
		
		getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

    	try {

    		// Plays the tapped row: the row view's tag is passed as a Long extra argument, and
    		// shuffle keeps the service's current setting. Any exception, such as a failed cast of
    		// the tag, drops the tap silently.
    		MediaBuilder mediaBuilder = new MediaBuilder.Builder()
					.exeScreen(4)
					.type(mMediaBuilder.getType())
					.keyColumn(mMediaBuilder.getKeyColumn())
					.lKey(mMediaBuilder.getLKey())
					.lExtraArg((Long) v.getTag())
					.isShuffle(PlaybackService.get(getActivity()).getCurrentShuffleStatus())
					.isSpecificSong(true)
					.build();

        	mCallback.onPlayListItemSelected(mediaBuilder);
    	}catch(Exception e) {}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		
		// MediaUtils turns the builder's type and keys into the URI, projection, selection and
		// sort order for the query.
		MediaModel mediaModel = MediaUtils.getMediaModel(mMediaBuilder.getType(), 
				mMediaBuilder.getKeyColumn(), mMediaBuilder.getLKey(), mMediaBuilder.getSKey());
		
		return new CursorLoader(getActivity(), mediaModel.uri, mediaModel.projection,
				mediaModel.condition.toString(), mediaModel.conditionArgs, mediaModel.sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
    	// The header is filled before the adapter gets the cursor, because setHeaderView moves the
    	// cursor position back to the first row.
    	setHeaderView(loader.getId(), cursor);
    	
    	PlayListCursorAdapter adapter = (PlayListCursorAdapter) getListAdapter();
    	adapter.setCurrentList(getIsCurrentList());
    	adapter.changeCursor(cursor, loader.getId());
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		PlayListCursorAdapter adapter = (PlayListCursorAdapter) getListAdapter();
		// Drops the adapter's reference so no rows are read from a cursor the loader is releasing.
		adapter.swapCursor(null);
	}
	
	/**
	 * Only the media type is compared. A playing list of the same type counts as current even if
	 * its key differs.
	 */
	private boolean getIsCurrentList() {
		PlaybackService ps = PlaybackService.get(getActivity());
		MediaBuilder curMediaBuilder = ps.getMediaBuilder();

		boolean isCurrentList = false;

		if(curMediaBuilder != null && 
				curMediaBuilder.getType() == mMediaBuilder.getType()) {
			isCurrentList = true;
		} else {
			isCurrentList = false;
		}
		
		return isCurrentList;
	}
	
	/**
	 * Artist, album, album id and year come from the first row only, while the duration is summed
	 * over every row.
	 */
	private void setHeaderView(int loaderId, Cursor cursor) {

		String artist = "";
		String album = "";
		String albumKey = "";
		String albumReleased = "";
		long duration = 0;
		boolean isFirstRead = false;
		if (cursor.moveToFirst()) {
	  	  
	        do {
	        	
	            // metadata
	        	if (!isFirstRead) {
		            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		            album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
		            albumKey = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
		            albumReleased = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
		            isFirstRead = true;
	        	}
	            
	            // duration
	            long rowDuration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
	            
	            // A zero stored duration falls back to MediaUtils.getDuration on the file path.
	            // If that fails, the row adds zero.
	            if(rowDuration == 0) {
	            	try	{
			            rowDuration = MediaUtils.getDuration(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))) / 1000;
	            	}catch(Exception e) {
	            		
	            	}
	            }
	            
	            // Accumulates in the units the column holds; MediaStore stores DURATION in
	            // milliseconds.
	            duration += rowDuration;
	            
	        } while (cursor.moveToNext());
	    }
		
		long firstMediaDuration = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)) /1000 : 0;
		
		MediaUtils.makeTimeString(firstMediaDuration);
		
		mTvMain.setText(artist);
		mTvMedium.setText(album);
		
		// A missing year leaves only the "released" label and a space.
		if(albumReleased == null || albumReleased.length() <= 0)
			albumReleased = "";
		
		mTvReleased.setText(getString(R.string.released) + " " + albumReleased);
		// Example: rows of 200000, 180000 and 220000 ms sum to 600000, so 600 seconds go to
		// makeTimeString.
		mTvBottom.setText(cursor.getCount() + " " + getString(R.string.songs) + 
				", " + MediaUtils.makeTimeString(duration / 1000));
		
		// The album art URI is built from ALBUM_ID. An empty cursor leaves the key empty.
		mImageLoader.displayImage("content://media/external/audio/albumart/" + albumKey, mImgView);

		// Shuffle is hidden only for a single song. An empty list still shows it.
		if(cursor == null || cursor.getCount() == 1)
			mIbShuffle.setVisibility(View.GONE);
		else
			mIbShuffle.setVisibility(View.VISIBLE);
	}
}
