/*
 * Lists one media collection, described by a MediaBuilder passed in as a serialized argument,
 * through a CursorLoader keyed by the builder's type and a MediaPlayListCursorAdapter that also
 * keeps a cache of checked rows. Taps and the context menu's play entry pass a derived builder to
 * the host activity. Options-menu actions play the checked rows, save them as a new playlist, copy
 * or move them to another playlist, save a dragged order, or delete them, and then reread the list
 * by restarting the loader. Copy and move run on worker threads and report back through
 * mUiHandler, whose messages this fragment's handleMessage processes. Clicking the header toggles
 * select-all.
 */
package com.belnefen.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belnefen.adapter.MediaPlayListCursorAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.audio.R;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.media.MediaBuilder;
import com.belnefen.model.MediaModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback, View.OnClickListener
{
	/**
	 * Bundle key that newInstance writes the builder under and onCreate reads it back from.
	 */
	private static final String KEY_MODEL = "model";

    OnMediaPlayListSelectedListener mCallback;
	LinearLayout mBottom;
	Button mEditMoveTo, mEditCopyTo, mEditDelete, mEditCancel, mConfirm, mCancel;
	LinearLayout mEditBottom, mHeader;
	View mHeaderLayout, mView=null;
	private MediaBuilder mMediaBuilder;
	private ProgressDialog mProgressDialog;
	/**
	 * Select-all state: each header click flips it, and play-all forces it to true.
	 */
	private boolean mIsAllChecked = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment, with this fragment as its
	 * callback, so dialog and worker results reach handleMessage there.
	 */
	private final Handler mUiHandler = new Handler(this);
	
	/**
	 * COPY_PLAYLIST and MOVE_PLAYLIST travel as arg1 of MSG_COPY_MOVE_PROCESS and tell
	 * handleMessage which toast to show and whether to reload.
	 */
	private static final int COPY_PLAYLIST = 10;
	private static final int MOVE_PLAYLIST = 11;
	private static final int MSG_CONFIRM_PROCESS = 12;
	private static final int MSG_COPY_MOVE_PROCESS = 13;
	private static final int MENU_PLAY = 21;
	private static final int MENU_DELETE_PLAYLIST = 22;
	private static final String INTENT_KEY = "intent_key";
	/**
	 * Holds this fragment and is passed to restartLoader after save-order, delete and move.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallback;
	
    // Container Activity must implement this interface
    public interface OnMediaPlayListSelectedListener
    {
        public void onMediaPlayItemSelected(MediaBuilder mediaBuilder);		
    }

    /**
     * Storing the builder in the arguments lets onCreate read it back, including when the
     * framework re-creates the fragment.
     */
    public static MediaPlayListFragment newInstance(MediaBuilder mediaBuilder)
    {
        MediaPlayListFragment f = new MediaPlayListFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_MODEL, mediaBuilder);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        mCallback = (OnMediaPlayListSelectedListener) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoaderCallback = this;
        Bundle args = getArguments();
        if(args != null)
        {
            mMediaBuilder = (MediaBuilder) args.getSerializable(KEY_MODEL);
        }
        setHasOptionsMenu(true);
    }
    
    /**
     * True when the playback service's builder matches this list in type and LKey; for example,
     * service type 10 with LKey 5 against this list's type 10 with LKey 5 gives true. The adapter
     * is told the result in onResume and onLoadFinished.
     */
    private boolean getIsCurrentList()
    {
    	boolean isCurrentList = false;
    	
        PlaybackService playbackService = PlaybackService.get(getActivity());
        MediaBuilder curMediaBuilder = playbackService.getMediaBuilder();
        if(curMediaBuilder != null && curMediaBuilder.getType() == mMediaBuilder.getType()
        		&& curMediaBuilder.getLKey() == mMediaBuilder.getLKey() )
        {
        	isCurrentList = true;
        }
        
        return isCurrentList;
    }
    
    @Override 
    public void onResume()
    {
        super.onResume();
        // The adapter's flag is refreshed on each resume, its mappings are reset, and it is
        // invalidated so the rows redraw.
        MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
        adapter.setCurrentList(getIsCurrentList());
        adapter.resetMappings();
        adapter.notifyDataSetInvalidated();
    	getActivity().getActionBar().setTitle(mMediaBuilder.getTitle());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept in mView while it is shown; returning from the back stack
        // inflates a new one, since the list view takes its adapter only once. A header click
        // toggles select-all.
        if (mView == null) {
        	mView = inflater.inflate(R.layout.media_playlist, container, false);
        	mHeaderLayout = mView.findViewById(R.id.header_layout);
        	mHeaderLayout.setOnClickListener(this);
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mView = null;
    }


    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter and loader are created when no loader exists for this type id, or when a
        // re-created instance has no adapter yet (initLoader then reuses the loader). On return
        // from the back stack the existing adapter and its cursor are kept.
        if(getLoaderManager().<Cursor>getLoader(mMediaBuilder.getType()) == null || getListAdapter() == null)
        {
            setListAdapter(new MediaPlayListCursorAdapter(getActivity(), null, false));
            getLoaderManager().initLoader(mMediaBuilder.getType(), null, this);
        }

        getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
        // Long presses on rows now reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if(mHeaderLayout != null)
    	{
    		mHeaderLayout.setVisibility(View.GONE);
    		mHeaderLayout = null;
    	}

    }

    @Override
    public void onListItemClick(ListView parent, View view, int position, long id)
    {
        MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
    	// The row's cursor gives the value of the adapter's key column; a row whose key is 42
    	// sends copyNewToScreen(4, 42) to the activity.
    	Cursor cursor = (Cursor)adapter.getItem(position);

        mCallback.onMediaPlayItemSelected(mMediaBuilder.copyNewToScreen(4,
        		cursor.getLong(cursor.getColumnIndex(adapter.getKeyColumn()))));
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are not used: the query is built entirely from the builder's type, key
		// column, LKey and SKey.
		MediaModel mediaModel = MediaUtils.getMediaModel(mMediaBuilder.getType(), mMediaBuilder.getKeyColumn(),
				mMediaBuilder.getLKey(), mMediaBuilder.getSKey());
		
		return new CursorLoader(getActivity(), mediaModel.uri, mediaModel.projection, mediaModel.condition.toString(),
				mediaModel.conditionArgs, mediaModel.sortOrder);
	}
    
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter)getListAdapter();
        adapter.setCurrentList(getIsCurrentList());
		// The loader's id is the builder's type, since every initLoader and restartLoader call in
		// this class uses getType().
		adapter.changeCursor(loader.getId(), cursor);
	}
	
	/**
	 * On reset the adapter is given a null cursor so it stops using the one the loader is
	 * releasing.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((MediaPlayListCursorAdapter)getListAdapter()).swapCursor(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Type 10 gets playlist_menu and every other type gets playlist_alter_menu; the same value
		// also decides whether the context menu offers its delete entry.
		if(mMediaBuilder.getType() == 10) {
			inflater.inflate(R.menu.playlist_menu, menu);
		}
		else {
			inflater.inflate(R.menu.playlist_alter_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	    return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.playlist_play_all:
				// Play-all on an empty list shows the empty-playlist message instead of checking
				// rows.
				if(getListAdapter().getCount() > 0) {
					playListSongPlay(true);
				}
				else {
					showMessage(getString(R.string.empty_playlist));
				}
				break;
			case R.id.playlist_selected:
				// Plays only the rows already checked; with none checked, playListSongPlay shows
				// the check-empty error.
				playListSongPlay(false);
				break;
			case R.id.save_order:
				// The dragged order (display position -> cursor position) becomes the play order.
				MediaPlayListCursorAdapter orderAdapter = (MediaPlayListCursorAdapter) getListAdapter();
				Playlist.changePlaylistOrder(getActivity().getContentResolver(), mMediaBuilder.getLKey(),
						orderAdapter.getCurrentCursor(), orderAdapter.getOrderChangeStatus());
				// Restarting the loader rereads the rows in the order just saved.
				getLoaderManager().restartLoader(mMediaBuilder.getType(), null, mLoaderCallback);
				showMessage(getString(R.string.order_complete));
				break;
			case R.id.playlist_save_as:
				// Save-as needs at least one checked row before it asks for a name.
				ArrayList<Long> songList = getCheckedPlaylist();
				if(songList.size() == 0) {
					showMessage(getString(R.string.check_empty_err));
					break;
				}
				final NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(),
						null, 0L);
				// The dismiss message carries the dialog itself, so handleMessage can check
				// whether it was accepted and read the entered name.
				dialog.setDismissMessage(
						mUiHandler.obtainMessage(MSG_CONFIRM_PROCESS, dialog));

				dialog.show();
				break;
			case R.id.playlist_copy_to:
				copyToPlaylist();
				break;
			case R.id.playlist_move_to:
				// Moving or deleting is refused when checkCurrentPlaylist reports that this
				// playlist is the one playback is using.
				if(checkCurrentPlaylist()){
					showMessage(getString(R.string.not_modify_playlist));
					break;
				}
				else {
					moveToPlaylist();
				}

				break;
			case R.id.playlist_delete_from:
				if(checkCurrentPlaylist()){
					showMessage(getString(R.string.not_modify_playlist));
					break;
				}
				else {
					MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
					// Removes the checked rows, using the adapter's cursor, check cache and key
					// column, and then reloads the list.
					Playlist.deleteToPlayList(getActivity().getContentResolver(),
							mMediaBuilder.getLKey(), adapter.getCurrentCursor(), adapter.getCurrentCache(), adapter.getKeyColumn());
					getLoaderManager().restartLoader(mMediaBuilder.getType(), null, mLoaderCallback);
					showMessage(getActivity().getResources().getString(R.string.delete_complete));
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Unlike getIsCurrentList, the service's builder must have type 10 instead of this list's
	 * type: a service on type 10 with LKey 5 gives true for any list whose LKey is 5.
	 */
	private boolean checkCurrentPlaylist()
    {
        PlaybackService playbackService = PlaybackService.get(getActivity());
        MediaBuilder curMediaBuilder = playbackService.getMediaBuilder();
        if( curMediaBuilder != null && curMediaBuilder.getType() == 10 &&
        		curMediaBuilder.getLKey() == mMediaBuilder.getLKey())
        {
        	return true;
        }
        return false;
    }
	
	/**
	 * Collects the keys whose cache value is true; their order follows HashMap iteration, not the
	 * list's display order, and an empty cache gives an empty list.
	 */
	private ArrayList<Long> getCheckedPlaylist()
	{
		MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
		HashMap<Long, Boolean>playListCache = adapter.getCurrentCache();
		ArrayList<Long> songList = new ArrayList<Long>();
		
		for (Map.Entry<Long, Boolean> playCache : playListCache.entrySet()) {
			if(playCache.getValue()){
				songList.add(playCache.getKey());
			}
		}
		
		return songList;
	}
	
	private void playListSongPlay (boolean isAll)
	{
		if (isAll) {
			MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
			// Checking every row first lets play-all share the checked-row path below.
			mIsAllChecked = true;
			adapter.setAllCheck(mIsAllChecked);
			adapter.notifyDataSetInvalidated();
		}
		
		ArrayList<Long> songList = getCheckedPlaylist();
		if (songList.size() == 0) {
			showMessage(getString(R.string.check_empty_err));
		}
		else {
			// Builds a selection over the checked ids, with commas only between items: ids 3, 7
			// and 9 give "_id IN (3,7,9)", sent as the SKey of a type 14 builder for screen 4.
			StringBuilder query = new StringBuilder();
			query.append("_id IN (");
			for (int i = 0; i < songList.size(); i++) {
				query.append(songList.get(i));
				if(i != songList.size() - 1) {
					query.append(",");
				}
			}
			query.append(")");
			mCallback.onMediaPlayItemSelected(new MediaBuilder.Builder()
			.exeScreen(4)
			.type(14)
			.sKey(query.toString()).build());
		}
		
	}
	
	/**
	 * A header click flips select-all, so a second click unchecks every row.
	 */
	@Override
	public void onClick(View v)
	{
		MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
		mIsAllChecked = !mIsAllChecked;
		adapter.setAllCheck(mIsAllChecked);
		adapter.notifyDataSetInvalidated();
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		switch(msg.what) {
		// When the dialog was accepted, the checked rows are saved under the entered name; a
		// cancelled dialog does nothing.
		case MSG_CONFIRM_PROCESS:
			final NewPlaylistDialog dialog = (NewPlaylistDialog) msg.obj;
			if (dialog.isAccepted()) {
				final String text = dialog.getText();

				MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
				Playlist.saveAsNewPlaylist(getActivity().getContentResolver(), text, 
						adapter.getCurrentCursor(), adapter.getCurrentCache(), adapter.getKeyColumn());
				showMessage(getActivity().getResources().getString(R.string.save_complete));
			}
			break;
		case MSG_COPY_MOVE_PROCESS:
			if(msg.arg1 == COPY_PLAYLIST) {
				showMessage(getActivity().getResources().getString(R.string.copy_complete));
			}
			else if (msg.arg1 == MOVE_PLAYLIST) {
				// Move also restarts the loader so that this list is reread after the move; copy
				// only shows a toast.
				getLoaderManager().restartLoader(mMediaBuilder.getType(), null, mLoaderCallback);
				showMessage(getActivity().getResources().getString(R.string.move_complete));
			}
			break;
		}
		
		// Returning false lets the Handler also run its own handleMessage, which does nothing in
		// the base class.
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo menuInfoParam = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// DragSortListView wraps each row, so the row with the tag is the wrapper's child.
		View targetView = ((ViewGroup) menuInfoParam.targetView).getChildAt(0);
		
		Intent paramIntent = new Intent();
		// The row's tag is cast to Long and carried in the item's intent, so onContextItemSelected
		// can read the key back.
		paramIntent.putExtra(INTENT_KEY, (Long)targetView.getTag());
		menu.setHeaderTitle(R.string.playlist_menu);
		menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.play).setIntent(paramIntent);
		// Only type 10 lists offer the delete entry.
		if (mMediaBuilder.getType() == 10) {
			menu.add(Menu.NONE, MENU_DELETE_PLAYLIST, Menu.NONE, R.string.delete_playlist).setIntent(paramIntent);			
		}

	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each item carries the intent set in onCreateContextMenu; -9999 is read if the extra is
		// missing.
		final Intent intent = item.getIntent();

		switch(item.getItemId())
		{
		case MENU_PLAY:
			mCallback.onMediaPlayItemSelected(mMediaBuilder.copyNewToScreen(4,
					intent.getLongExtra(INTENT_KEY, -9999)));
			break;
		case MENU_DELETE_PLAYLIST:
			Playlist.deleteSongFromPlaylist(getActivity().getContentResolver(),
					mMediaBuilder.getLKey(),
					intent.getLongExtra(INTENT_KEY, -9999));
			// Reloads after one song is removed from the playlist.
			getLoaderManager().restartLoader(mMediaBuilder.getType(), null, this);

			break;
		}
		return true;
	}
	
	private void showMessage(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
	
	private void copyToPlaylist() {
		processPlaylistWork(COPY_PLAYLIST);

	}
	
	private void moveToPlaylist() {
		processPlaylistWork(MOVE_PLAYLIST);
	}
	
	/**
	 * With at least one checked row, opens a dialog of playlists; picking one dismisses it, shows
	 * a spinner and starts a worker thread that copies or moves the checked rows. The worker then
	 * sends MSG_COPY_MOVE_PROCESS with the type as arg1 and closes the spinner.
	 */
	private void processPlaylistWork(final int type) {
		ArrayList<Long> songList = getCheckedPlaylist();
		if(songList.size() == 0) {
			showMessage(getString(R.string.check_empty_err));
			return;
		}
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.playlist_dialog);
		dialog.setTitle(getActivity().getResources().getString(R.string.playlists));
        // Lists the playlists to choose from with the same MediaUtils query builder the loader
        // uses, run at once on the calling thread.
        MediaModel mediaModel = MediaUtils.getMediaModel(7, "invalid-x", -9999L, "invalid-x");
        final Cursor cursor = getActivity().getContentResolver().query(mediaModel.uri,
        		mediaModel.projection, mediaModel.condition.toString(), mediaModel.conditionArgs,
        		mediaModel.sortOrder);
        ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
        listView.setAdapter(new PlaylistDialogAdapter(getActivity(), cursor, false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,
        			long id) {
        		dialog.dismiss();
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getString(R.string.copying));
                mProgressDialog.setTitle(getString(R.string.please_wait));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.show();
        		// The target playlist's id is read from the tapped row's tag.
        		final long targetId = (Long)view.getTag();
        		if (type == COPY_PLAYLIST) {
        			new Thread(new Runnable() {
                      public void run() {
                          try {
                          	MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
                			Playlist.copyToPlayList(getActivity().getContentResolver(),
                					targetId, adapter.getCurrentCursor(), adapter.getCurrentCache(), adapter.getKeyColumn());
                			// The result goes through mUiHandler, so its toast and any loader
                			// restart run in handleMessage instead of on this worker thread.
                			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_COPY_MOVE_PROCESS, type, 0));
                          	mProgressDialog.dismiss();
                          } catch (Exception e) {
                          	mProgressDialog.dismiss();
                          }
                      }
                  }).start();

        			
        		}
        		else if (type == MOVE_PLAYLIST) {
        			new Thread(new Runnable() {
                        public void run() {
                            try {
                            	MediaPlayListCursorAdapter adapter = (MediaPlayListCursorAdapter) getListAdapter();
                    			Playlist.moveToPlayList(getActivity().getContentResolver(), mMediaBuilder.getLKey(),
                    					targetId, adapter.getCurrentCursor(), adapter.getCurrentCache(), adapter.getKeyColumn());
                    			mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_COPY_MOVE_PROCESS, type, 0));
                            	mProgressDialog.dismiss();
                            } catch (Exception e) {
                            	mProgressDialog.dismiss();
                            }
                        }
                    }).start();
        		}
        	}
        });
        PlaylistDialogAdapter.closeCursorOnDismiss(dialog, cursor);

		dialog.show();
	}
	
}
