/*
 * Lists media-store rows for the type and key of one MediaBuilder under a clickable summary
 * header, using a CursorLoader whose id is the builder's type. For composer and genre types, the
 * song rows are collapsed into a cache with one entry per album or artist, and the adapter shows
 * that cache instead of the raw cursor. Taps on the header, on rows and on context-menu items
 * build new MediaBuilders. These go to the host activity through OnLibraryDetailSelectedListener,
 * are added to a playlist picked in a dialog, or are queued on PlaybackService.
 */
package com.belnefen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryDetailBaseAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.audio.R;
import com.belnefen.constants.MediaConstants;
import com.belnefen.media.MediaBuilder;
import com.belnefen.model.ItemViewModel;
import com.belnefen.model.MediaModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.Playlist;

import java.util.ArrayList;
import java.util.HashMap;

public class LibraryDetailFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> , View.OnClickListener{
	
	// Library detail container Activity must implement this interface
	public interface OnLibraryDetailSelectedListener {
		public void onDetailItemSelected(MediaBuilder builder);
	}
	
	/**
	 * Set in onAttach. A host activity that does not implement the interface fails there with a
	 * ClassCastException.
	 */
	OnLibraryDetailSelectedListener mCallback;
	private static final String KEY_MODEL = "model";
	
	private LayoutInflater mInflater;
	private MediaBuilder mMediaBuilder;
	private TextView mHeaderText;
	/**
	 * Maps album or artist ids to display strings, while mCacheKeyList keeps the ids in first-seen
	 * cursor order. setCache replaces both on every load of a cached type.
	 */
	private HashMap<Long, String[]> mCache;
	private ArrayList<Long> mCacheKeyList;
	/**
	 * Kept across view rebuilds of the same instance, so onActivityCreated can reattach it instead
	 * of inflating a new one.
	 */
	private View mTopHeaderView = null;
	
	/**
	 * The builder is stored as a Serializable argument, so it survives fragment re-creation and
	 * onCreate reads it back.
	 */
	public static LibraryDetailFragment newInstance(MediaBuilder model) {
		LibraryDetailFragment fragment = new LibraryDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_MODEL, model);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// mMediaBuilder stays null when no arguments were set, so this fragment has to be created
		// through newInstance.
		getActivity().getActionBar().setTitle(mMediaBuilder.getTitle());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The container activity must implement the callback interface
		mCallback = (OnLibraryDetailSelectedListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if(b != null){
			mMediaBuilder = (MediaBuilder) b.getSerializable(KEY_MODEL);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mInflater = inflater;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// An existing loader with a header of this instance means the view was rebuilt, for
		// example on return from the back stack. The header is then reattached. A re-created
		// instance (rotation) has no header yet: it sets up its own and initLoader hands it the
		// existing loader.
		Loader<Cursor> loader = getLoaderManager().getLoader(mMediaBuilder.getType());
		if(loader == null || mTopHeaderView == null){
			mTopHeaderView = mInflater.inflate(R.layout.library_list_info_header, null);
			mTopHeaderView.setOnClickListener(this);
			mHeaderText = (TextView) mTopHeaderView.findViewById(R.id.tv_main_text);
			// The header is added before setListAdapter, because older platforms reject a header
			// added after the adapter.
			getListView().addHeaderView(mTopHeaderView);
			setListAdapter(new LibraryDetailBaseAdapter(getActivity()));
			getLoaderManager().initLoader(mMediaBuilder.getType(), null, this);
		}else{
			if(mTopHeaderView != null){
				ListAdapter adapter = getListAdapter();
				// Detaching the adapter lets the header be added again, and the same adapter then
				// comes back with its data and no reload.
				setListAdapter(null);
				getListView().addHeaderView(mTopHeaderView);
				setListAdapter(adapter);
			}
		}
		getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View targetView = info.targetView;
		
		// Rows carry their ItemViewModel as the view tag. A row with a null tag gets no menu
		// items.
		ItemViewModel viewModel = (ItemViewModel) targetView.getTag();
		if(viewModel != null){
			String keyTag = String.valueOf(viewModel.key);
			if(keyTag != null){
				Intent paramIntent = new Intent();
				// The row key travels in an Intent attached to every item, because
				// onContextItemSelected no longer has the row view.
				paramIntent.putExtra("intent_key", Long.valueOf(keyTag));
				menu.setHeaderTitle(viewModel.mainText.getText());
				// Ids 30, 31 and 32 are matched in onContextItemSelected.
				menu.add(0, 30, 0, R.string.play).setIntent(paramIntent);
				menu.add(0, 31, 0, R.string.add_to_playlist).setIntent(paramIntent);
				menu.add(0, 32, 0, R.string.add_to_queue).setIntent(paramIntent);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = item.getIntent();
		int type = mMediaBuilder.getType();
		System.out.println("jdoe type:"+type);
		MediaBuilder builder = null;
		switch (item.getItemId()) {
		case 30:
			// In a genre-song list the keys are artist ids, so the key is looked up as an artist;
			// every other type treats it as an album. A missing extra falls back to
			// INVALID_LONG_DATA, and a null builder skips the action.
			builder = LibraryFragment.getBuilderByType(type == MediaConstants.TYPE_GENRE_SONG ? 
					MediaConstants.TYPE_ARTIST : MediaConstants.TYPE_ALBUM ,intent.getLongExtra("intent_key", MediaConstants.INVALID_LONG_DATA));
			if (builder != null){
				mCallback.onDetailItemSelected(builder);
			}
			break;
		case 31:
			builder = LibraryFragment.getBuilderByType(type == MediaConstants.TYPE_GENRE_SONG ? 
					MediaConstants.TYPE_ARTIST : MediaConstants.TYPE_ALBUM ,intent.getLongExtra("intent_key", MediaConstants.INVALID_LONG_DATA));
			if(builder != null){
				showPlaylistDialog(builder);
			}
			break;
		case 32:
			// Adding to the queue is refused while the current queue is the demo, or while nothing
			// is queued.
			MediaBuilder queueBuilder = PlaybackService.get(getActivity()).getMediaBuilder();
			if(queueBuilder == null){
				Toast.makeText(getActivity(), getString(R.string.no_playlist), Toast.LENGTH_SHORT).show();
				break;
			}
			if(queueBuilder.getType() == MediaConstants.TYPE_DEMO){
				Toast.makeText(getActivity(), getString(R.string.not_support_demo), Toast.LENGTH_SHORT).show();
				break;
			}
			builder = LibraryFragment.getBuilderByType(type == MediaConstants.TYPE_GENRE_SONG ? 
					MediaConstants.TYPE_ARTIST : MediaConstants.TYPE_ALBUM ,intent.getLongExtra("intent_key", MediaConstants.INVALID_LONG_DATA));
			if (builder != null){
				PlaybackService.get(getActivity()).queryForQueue(builder);
			}
			break;
		}
		
		// Returns true for every item, so the selection counts as handled here.
		return true;
	}

	@Override
	public void onClick(View v) {
		// Album and artist-album lists open songs, and the composer list opens songs with the same
		// composer string key. The genre-album list opens TYPE_GENRE_SONG on the base screen, and
		// the genre-song list opens TYPE_GENRE_ALBUM on the detail screen, each with the same long
		// key. Any other type ignores the tap.
		switch (mMediaBuilder.getType()) {
		case MediaConstants.TYPE_ALBUM:
			mCallback.onDetailItemSelected((new MediaBuilder.Builder())
					.exeScreen(MediaConstants.EXE_BASE_FRAG)
					.type(MediaConstants.TYPE_SONG)
					.title(getResources().getString(R.string.songs))
					.build());
			break;
		case MediaConstants.TYPE_COMPOSER:
			mCallback.onDetailItemSelected((new MediaBuilder.Builder())
					.exeScreen(MediaConstants.EXE_BASE_FRAG)
					.type(MediaConstants.TYPE_SONG)
					.keyColumn(MediaStore.Audio.Media.COMPOSER)
					.sKey(mMediaBuilder.getSKey())
					.title(mMediaBuilder.getTitle())
					.build());
			break;
		case MediaConstants.TYPE_ARTIST_ALBUM:
			mCallback.onDetailItemSelected((new MediaBuilder.Builder())
					.exeScreen(MediaConstants.EXE_BASE_FRAG)
					.type(MediaConstants.TYPE_SONG)
					.keyColumn(MediaStore.Audio.Media.ARTIST_ID)
					.lKey(mMediaBuilder.getLKey())
					.title(mMediaBuilder.getTitle())
					.build());
			break;
		case MediaConstants.TYPE_GENRE_ALBUM:
			mCallback.onDetailItemSelected((new MediaBuilder.Builder())
					.exeScreen(MediaConstants.EXE_BASE_FRAG)
					.type(MediaConstants.TYPE_GENRE_SONG)
					.lKey(mMediaBuilder.getLKey())
					.title(mMediaBuilder.getTitle())
					.build());
			break;
		case MediaConstants.TYPE_GENRE_SONG:
			mCallback.onDetailItemSelected((new MediaBuilder.Builder())
					.exeScreen(MediaConstants.EXE_DETAIL_FRAG)
					.type(MediaConstants.TYPE_GENRE_ALBUM)
					.lKey(mMediaBuilder.getLKey())
					.title(mMediaBuilder.getTitle())
					.build());
			break;
		}
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// Genre-song rows hold artist ids and open that artist's albums on the detail screen. All
		// other rows hold album ids and open the album's songs on the playlist screen. A row
		// without a tag throws inside the try, and the click is dropped.
		ItemViewModel viewModel = (ItemViewModel) view.getTag();
		try {
			if (mMediaBuilder.getType() == MediaConstants.TYPE_GENRE_SONG) {
				mCallback.onDetailItemSelected((new MediaBuilder.Builder())
						.exeScreen(MediaConstants.EXE_DETAIL_FRAG)
						.type(MediaConstants.TYPE_ARTIST_ALBUM)
						.keyColumn(MediaStore.Audio.Media.ARTIST_ID)
						.title(viewModel.mainText.getText().toString())
						.lKey(viewModel.key)
						.build());
			} else {
				mCallback.onDetailItemSelected((new MediaBuilder.Builder())
						.exeScreen(MediaConstants.EXE_PLAYLIST_FRAG)
						.type(MediaConstants.TYPE_ALBUM_SONG)
						.keyColumn(MediaStore.Audio.Media.ALBUM_ID)
						.lKey(viewModel.key)
						.title(getResources().getString(R.string.albums))
						.build());
			}
		} catch (Exception e) { }
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The builder's type, key column and long or string key choose the URI, projection, filter
		// and sort order. The id argument is not read, since only one loader is started, with the
		// type as its id.
		MediaModel model = MediaUtils.getMediaModel(mMediaBuilder.getType(), 
				mMediaBuilder.getKeyColumn(), mMediaBuilder.getLKey(), mMediaBuilder.getSKey());
		return new CursorLoader(
				getActivity(),
				model.uri, 
				model.projection, 
				model.condition.toString(), 
				model.conditionArgs, 
				model.sortOrder);
	}

	@Override
	public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		ListAdapter adapter = getListAdapter();
		switch (loader.getId()) {
		case MediaConstants.TYPE_COMPOSER:
		case MediaConstants.TYPE_GENRE_SONG:
		case MediaConstants.TYPE_GENRE_ALBUM:
			// rebuilt for every cursor, so that a changed media store shows
			setCache(cursor);
			// Runs after setCache, because for these types it counts mCacheKeyList.
			setHeader(loader.getId(), cursor);
			((LibraryDetailBaseAdapter)adapter).changeCache(mCacheKeyList, mCache, loader.getId());
			break;
		default:
			// Other types hand the raw cursor to the adapter, and their header counts cursor rows.
			setHeader(loader.getId(), cursor);
			((LibraryDetailBaseAdapter)adapter).changeCursor(cursor, loader.getId());
			break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((LibraryDetailBaseAdapter)getListAdapter()).closeCursor();
	}
	
	/**
	 * The header text is the all_song or all_album string, a dash, a count and a noun string. For
	 * cached types the count is the number of distinct entries: a composer cursor of 5 songs
	 * spread over 2 albums gives 2. For album and artist-album lists the count is the number of
	 * cursor rows. Other types leave the header text unchanged.
	 */
	private void setHeader(int type, Cursor cursor) {
		String headerText = "";
		switch (type) {
		case MediaConstants.TYPE_COMPOSER:
		case MediaConstants.TYPE_GENRE_ALBUM:
			headerText = new StringBuilder(getResources().getString(R.string.all_song)).append(" - ")
					.append(mCacheKeyList.size() + " ").append(getResources().getString(R.string.albums)).toString();
			break;
		case MediaConstants.TYPE_GENRE_SONG:
			headerText = new StringBuilder(getResources().getString(R.string.all_album)).append(" - ")
							.append(mCacheKeyList.size() + " ").append(getResources().getString(R.string.artists)).toString();
			break;
		case MediaConstants.TYPE_ALBUM:
		case MediaConstants.TYPE_ARTIST_ALBUM:
			headerText = new StringBuilder(getResources().getString(R.string.all_song)).append(" - ")
					.append(cursor.getCount() + " ").append(getResources().getString(R.string.albums)).toString();
			break;
		}
		
		if(headerText.length() > 0){
			mHeaderText.setText(headerText);
			mHeaderText.setTypeface(MediaUtils.getBoldRobotoFont(getActivity()));
		}
	}
	
	private void setCache(Cursor cursor) {
		// A fresh map and list are made on each call, so entries from an earlier cursor never
		// linger.
		mCache = new HashMap<Long, String[]>();
		mCacheKeyList = new ArrayList<Long>();
		// The cursor may already have been read, so it is rewound to before the first row, and
		// moveToNext then visits every row.
		cursor.moveToPosition(-1);
		while(cursor.moveToNext()){
			long key = -1;
			switch (mMediaBuilder.getType()) {
			case MediaConstants.TYPE_COMPOSER:
				key = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				// Several song rows can share one album, and only the first row for each album id
				// is cached. For example, album ids 7, 7, 9 give the keys [7, 9].
				if(!mCache.containsKey(key)){
					String[] value = new String[3];
					value[0] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					value[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
					value[2] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					addCacheData(key, value);
				}
				break;
			case MediaConstants.TYPE_GENRE_ALBUM:
				key = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
				if(!mCache.containsKey(key)){
					String[] value = new String[3];
					value[0] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					value[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
					value[2] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					addCacheData(key, value);
				}
				break;
			case MediaConstants.TYPE_GENRE_SONG:
				key = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
				if(!mCache.containsKey(key)){
					// Artist entries hold two strings, album id and artist name, where album
					// entries hold three.
					String[] value = new String[2];
					value[0] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
					value[1] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
					addCacheData(key, value);
				}
				break;
			}
		}
	}
	
	private void addCacheData(long key, String[] value) {
		// Callers check containsKey first, which keeps the key list free of duplicates and the
		// same size as the map.
		mCache.put(key, value);
		mCacheKeyList.add(key);
	}
	
    /**
     * Queries all playlists, passing the invalid sentinels because listing playlists needs no key,
     * and shows them in a dialog. Picking a row dismisses the dialog and passes that row's
     * playlist id, read from its view tag, together with the builder to
     * Playlist.libraryToPlayList. A completion toast follows.
     */
    private void showPlaylistDialog(final MediaBuilder builder) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.playlist_dialog);
		dialog.setTitle(getActivity().getResources().getString(R.string.playlists));
		
		MediaModel model = MediaUtils.getMediaModel(
				MediaConstants.TYPE_PLAYLIST, MediaConstants.INVALID_STRING_DATA, MediaConstants.INVALID_LONG_DATA, MediaConstants.INVALID_STRING_DATA);
		Cursor cursor = getActivity().getContentResolver().query(model.uri, model.projection, model.condition.toString(), model.conditionArgs, model.sortOrder);
		final ListView listView =  (ListView) dialog.findViewById(R.id.playlist_dialog);
		listView.setAdapter(new PlaylistDialogAdapter(getActivity(), cursor, false));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				dialog.dismiss();
				Playlist.libraryToPlayList(getActivity().getContentResolver(), (Long)view.getTag(), builder);
				Toast.makeText(getActivity(), getString(R.string.add_playlist_complete), Toast.LENGTH_SHORT).show();
			}
		});
		PlaylistDialogAdapter.closeCursorOnDismiss(dialog, cursor);
		dialog.show();
	}
}
