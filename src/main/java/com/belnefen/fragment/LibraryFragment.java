/*
 * Shows one library list chosen by the MediaBuilder in the fragment arguments, and turns row taps,
 * header taps and menu picks into new MediaBuilders handed to the host activity through
 * OnLibrarySelectedListener. onCreate reads the builder and starts a lowest-priority worker
 * HandlerThread. onActivityCreated adds header and footer views, picks a LibraryCursorAdapter or
 * LibraryBaseAdapter, and starts CursorLoaders whose id is the builder's type, plus loaders 6 and
 * 13 for some types. onLoadFinished sends each cursor to the adapter, the header text or the
 * MusicIndexer; for type 1 it pairs loader 1's cursor with loader 6's before the adapter sees
 * either. Playlist create, rename, duplicate and some deletes run on the worker thread in
 * handleMessage, then refreshCurrentView restarts the main loader on the UI thread.
 */
package com.belnefen.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.LibraryBaseAdapter;
import com.belnefen.adapter.LibraryCursorAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.audio.R;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.media.MediaBuilder;
import com.belnefen.media.Song;
import com.belnefen.model.MediaModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.Playlist;
import com.belnefen.view.MusicIndexer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Loader callbacks serve every list cursor, Handler.Callback serves the worker thread's playlist
 * messages, OnClickListener serves only the shuffle header button of types 3 and 9, and the scroll
 * and indexer listeners drive the MusicIndexer.
 */
public class LibraryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> , Handler.Callback, View.OnClickListener,
AbsListView.OnScrollListener, MusicIndexer.OnIndexerListener{
	
	private static final String TAG = "LibraryFragment";
	/**
	 * Argument key under which newInstance stores the builder and onCreate reads it back.
	 */
	private static final String KEY_MODEL = "model";	
	/**
	 * Extra name for the long row id that onCreateContextMenu attaches to each menu item and
	 * onContextItemSelected reads back.
	 */
	public static final String INTENT_KEY = "intent_key";
	/**
	 * Context menu ids for lists other than type 7; type 7 uses ids 21 to 24 below, and all items
	 * go in group 0.
	 */
	public final static int MENU_PLAY = 30;
	public final static int MENU_ADDTOPLAYLIST = 31;
	public final static int MENU_ADDTOQUEUE = 32;
	
	/**
	 * Message codes for handleMessage on the worker thread: NEW and RENAME carry the
	 * NewPlaylistDialog as obj, DELETE and DUPLICATE carry a Long playlist id.
	 */
	private static final int MSG_NEW_PLAYLIST  	   		= 11;
	private static final int MSG_DELETE_PLAYLIST 		= 12;
	private static final int MSG_RENAME_PLAYLIST 		= 13;
	private static final int MSG_DUPLICATE_PLAYLIST  	= 14;
	
	private static final int MENU_PLAY_ALL 				= 21;
	private static final int MENU_DELETE 				= 22;
	private static final int MENU_RENAME 				= 23;
	private static final int MENU_DUPLICATE 			= 24;	
	
    /**
     * Set from the arguments in onCreate. Its type chooses the layout, the loaders, the row-tap
     * routing and the menus. onCreate calls getType on it at once, so the fragment must be created
     * with arguments holding a builder.
     */
    private MediaBuilder mMediaBuilder = null;
    /**
     * Copied from the builder's type in onCreate; the methods here read mMediaBuilder.getType()
     * instead.
     */
    public int mCurrentType = 0;
    
    /**
     * Both join buffers stay null until their loader delivers, and onActivityCreated resets them
     * when the view is re-created.
     */
    private Cursor mTmpCursorForJoin = null;
    // loader 6's latest cursor; mTmpCursorForJoin keeps loader 1's
    private Cursor mTmpJoinCursor = null;
    /**
     * Header and footer views outlive the ListView; onActivityCreated re-adds them to a re-created
     * list. mHeaderBtn and mFooterText are inflated only for types 3 and 9, and mHeaderText only
     * for types 1, 2, 3 and 9.
     */
    private View mTopHeaderView = null;
    private View mFooterView = null;
    private ImageView mHeaderBtn = null;
    private TextView mHeaderText = null;
    private TextView mFooterText = null;
    /**
     * Exists only for type 7, as the tap target that opens the current playback queue.
     */
    private TextView mCurrentPlayView = null;
    
    /**
     * Bound to the worker thread's looper in onCreate; mUiHandler posts to the main looper.
     */
    private Handler mHandler;
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    // the worker thread's playlist changes use it, since the activity may be gone by then
    private ContentResolver mContentResolver;
    
    /**
     * Found on the first loader 13 delivery, so it stays null for types 4, 5 and 7, which never
     * start that loader.
     */
    private MusicIndexer mMusicIndexer = null;
    /**
     * Set when a touch scroll starts while the indexer is invisible, and cleared when the next
     * idle or fling state shows it.
     */
    private boolean mNeedsFadeAnim;
    
    // Container Activity must implement this interface
    public interface OnLibrarySelectedListener {
        /**
         * Receives each builder this fragment creates for a new screen or for playback.
         */
        public void onItemSelected(MediaBuilder builder);
    }
    
    /**
     * Assigned in onAttach; every tap handler here calls it without a null check.
     */
    OnLibrarySelectedListener mCallback;
    
    /**
     * Static method to create new instance of this fragment
     */
    public static LibraryFragment newInstance(MediaBuilder model) {
    	// Keeps the builder in the arguments bundle, so a re-created fragment gets it back in
    	// onCreate.
    	LibraryFragment frag = new LibraryFragment();        
        
        Bundle args = new Bundle();
        args.putSerializable(KEY_MODEL, model);
        frag.setArguments(args);
        
        return frag;
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // A host activity that does not implement OnLibrarySelectedListener makes this cast throw
        // ClassCastException.
        mCallback = (OnLibrarySelectedListener) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
        	mMediaBuilder = (MediaBuilder)args.getSerializable(KEY_MODEL);
        }
        // Without arguments mMediaBuilder stays null and this call throws.
        this.mCurrentType = mMediaBuilder.getType();
        
        // Set thread
		HandlerThread workerThread = new HandlerThread(getClass().getName(),
				Process.THREAD_PRIORITY_LOWEST);
		// Playlist writes are posted to this thread, so content provider work keeps off the UI
		// thread.
		workerThread.start();
		
		mHandler = new Handler(workerThread.getLooper(), this);
		// Taken once here, because handleMessage may run after the activity is gone.
		mContentResolver = getActivity().getContentResolver();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// the worker thread ends with the fragment, after the playlist changes already asked for
    	mHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// The runnable runs on mHandler's thread, so myLooper() is the worker's looper,
    			// and messages queued before it run first.
    			Looper.myLooper().quit();
    		}
    	});
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void onResume() {
		super.onResume();
		
		// Playback may have switched lists while the fragment was paused, so the current-list flag
		// is read again and the list rebound.
		if (mMediaBuilder.getType() == 3  &&  getListAdapter() != null) {    	    
    	    LibraryCursorAdapter adapter = (LibraryCursorAdapter)getListAdapter();
    	    adapter.setCurrentList(getIsCurrentList());
    	    adapter.notifyDataSetInvalidated();
        }
		
		ActionBar actionBar = getActivity().getActionBar();
		
		// The action bar is shown if hidden, and its title comes from the builder.
		if(!actionBar.isShowing()){
			actionBar.show();
		}
		
		actionBar.setTitle(mMediaBuilder.getTitle());		
	}

	/**
     * {@inheritDoc}
     */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, null, false);
    }
	
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final int type = mMediaBuilder.getType();
		final LoaderManager lm = getLoaderManager();
		// Each loader is registered under the builder's type as its id. A loader that already
		// exists, with this instance's adapter, means first-time setup already ran for this
		// fragment, so only the view-bound wiring below is redone. A re-created instance
		// (rotation) sets up again and initLoader hands it the existing loaders.
		Loader<Cursor> loader = lm.getLoader(type);
		
		if (loader == null || getListAdapter() == null){
			// Headers and footers go on before setListAdapter, and the re-creation branch below
			// keeps that order by taking the adapter off first.
			switch (type){
			case 1 :
				
				setInfoHeaderVariable();
				
				// Tapping the info header opens a new screen built with exeScreen(2) and type(2).
				mTopHeaderView.setOnClickListener(new View.OnClickListener() {        			
        			@Override
        			public void onClick(View arg0) {
        				mCallback.onItemSelected(new MediaBuilder.Builder()
        					.exeScreen(2)
        					.type(2)
        					.title(getResources().getString(R.string.albums))
        					.build());        			
        			}
        		});
				
				setListAdapter(new LibraryCursorAdapter(getActivity(), null, false));
				
				registerForContextMenu(getListView());
				
				// Here the type is 1, so this starts loader 1; with loader 6 below it yields the
				// pair that onLoadFinished joins.
				lm.initLoader(type, null, this);
				lm.initLoader(6, null, this);
				
				// Loader for the section indexer
				lm.initLoader(13, null, this);
				
				break;
			case 2 :
				
				setInfoHeaderVariable();
				
				// Tapping the header opens a new screen built with exeScreen(1) and type(3).
				mTopHeaderView.setOnClickListener(new View.OnClickListener() {        			
        			@Override
        			public void onClick(View arg0) {
        				mCallback.onItemSelected(new MediaBuilder.Builder()
        					.exeScreen(1)
        					.type(3)
        					.title(getResources().getString(R.string.songs))
        					.build());        			
        			}
        		});
				
				setListAdapter(new LibraryCursorAdapter(getActivity(), null, false));
				
				registerForContextMenu(getListView());
				
				lm.initLoader(type, null, this);
				
				lm.initLoader(13, null, this);
				
				break;
			case 3 :
			case 9 :

				/**
				 * Header UI
				 */
				mTopHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.library_list_header, null);
        		mHeaderText = (TextView)mTopHeaderView.findViewById(R.id.tv_sub_text);
        		mHeaderBtn = (ImageButton)mTopHeaderView.findViewById(R.id.ib_shuffle);
        		mHeaderBtn.setOnClickListener(this);
        		
        		/**
        		 * Footer UI
        		 */
        		mFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.library_list_footer, null);
        		mFooterText = (TextView)mFooterView.findViewById(R.id.tv_main_text);
        		
				getListView().addHeaderView(mTopHeaderView);
        		getListView().addFooterView(mFooterView);
				
				setListAdapter(new LibraryCursorAdapter(getActivity(), null, false));
				
				this.registerForContextMenu(getListView());
				
				lm.initLoader(type, null, this);
				
				lm.initLoader(13, null, this);
				
				break;
			case 4 :
			case 5 :
				
				// Types 4 and 5 get no header, no context menu and no indexer loader.
				setListAdapter(new LibraryBaseAdapter(getActivity()));
				
				lm.initLoader(type, null, this);
				
				break;
				
			case 7 :
				
				mTopHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.library_list_playlist_header, null);
				mCurrentPlayView = (TextView)mTopHeaderView.findViewById(R.id.current_playlist);
				mCurrentPlayView.setTypeface(MediaUtils.getBoldRobotoFont(getActivity()));
				
				mCurrentPlayView.setOnClickListener(new View.OnClickListener() {     			
	    			@Override
	    			public void onClick(View v) {
	    				// The playback service's current builder decides whether a queue exists.
	    				MediaBuilder queueBuilder = PlaybackService.get(getActivity()).getMediaBuilder();
	    				
	    				if (queueBuilder != null ){
	    					// A queue builder of type 15 is treated like an empty queue.
	    					if(queueBuilder.getType() != 15){
	    						ArrayList<Song> songs = PlaybackService.get(getActivity()).getSongs();
						    	
						    	if (songs.size() > 0){
					    			// Builds a selection from the queued song ids, e.g. ids 5, 9
					    			// and 12 give "_id IN (5,9,12)", sent as sKey of a type 14
					    			// builder.
					    			StringBuilder sb = new StringBuilder();
					    			sb.append("_id IN (");
							    		
					    			for (int i = 0; i < songs.size(); i++){					    				
					    				sb.append(songs.get(i).id);
					    					
					    				if (i != songs.size() - 1){
					    					sb.append(",");	
					    				}
					    			}
							    		
					    			sb.append(")");
								    			
					    			mCallback.onItemSelected(new MediaBuilder.Builder()
					    				.exeScreen(5)
					    				.type(14)
					    				.sKey(sb.toString())
					    				.build());
						    	} else {
						    		showMessage(getString(R.string.no_playlist));
						    	}
						    	
	    					} else {
	    						showMessage(getString(R.string.no_playlist));
	    					}
	    				} else {
	    					showMessage(getString(R.string.no_playlist));
	    				}
	    			}
	    		});
				
				getListView().addHeaderView(mTopHeaderView);
	        	
	        	setListAdapter(new LibraryBaseAdapter(getActivity()));
	        	registerForContextMenu(getListView());
	        	
				lm.initLoader(type, null, this);
				
				// Only type 7 adds the options menu with the playlist create, rename, duplicate
				// and delete items.
				setHasOptionsMenu(true);
				break;				
			default:
				break;
			}
		} else {
			// Context menu registration belongs to the ListView, so a re-created view registers
			// again; types 4 and 5 never register.
			if (type == 7) {
				
				setHasOptionsMenu(true);
				registerForContextMenu(getListView());
			} else if (type == 3
					|| type == 9 
					|| type == 2
					|| type == 1) {
				
				registerForContextMenu(getListView());
			}
			
			// Clears the join buffers on view re-creation, so the first cursor delivered afterwards
			// is parked again rather than paired with one from before.
			mTmpCursorForJoin = null;
			mTmpJoinCursor = null;
			
			// The adapter is taken off while the kept header and footer are added, then put back,
			// so the order matches first-time setup.
			if (mTopHeaderView != null) {
				ListAdapter adapter = getListAdapter();
				
				setListAdapter(null);
				getListView().addHeaderView(mTopHeaderView);
				
				if (mFooterView != null) {
					getListView().addFooterView(mFooterView);
				}
				
				setListAdapter(adapter);
			}
		}
		
		// Both branches end here, so every list view gets the scroll listener that drives the
		// indexer.
		getListView().setOnScrollListener(this);
	}
    
    /**
     * Types 1 and 2 use it. It adds the header straight away, so it must run before
     * setListAdapter, and it leaves mHeaderBtn and mFooterText unset.
     */
    private void setInfoHeaderVariable(){
    	/**
		 * Header UI
		 */
		mTopHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.library_list_info_header, null);
		mHeaderText = (TextView)mTopHeaderView.findViewById(R.id.tv_main_text);
		getListView().addHeaderView(mTopHeaderView);
    }
    
    /**
     * Compares only types, so any list of the same type as the playing one counts as current,
     * whatever its key.
     */
    private boolean getIsCurrentList()
    {
    	boolean result = false;
    	MediaBuilder curMediaBuilder = PlaybackService.get(getActivity()).getMediaBuilder();

    	// No playback builder means false.
    	if (curMediaBuilder != null && curMediaBuilder.getType() == this.mMediaBuilder.getType())
    	{
    		result = true;    		
    	}
    	
    	return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	switch(item.getItemId()) {
    		// The dialog hands MSG_NEW_PLAYLIST to the worker on dismiss, and handleMessage checks
    		// isAccepted before creating anything.
    		case R.id.playlist_create_new: {
    			NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(), null, 0L);		
    			dialog.setDismissMessage(mHandler.obtainMessage(MSG_NEW_PLAYLIST, dialog));
    			dialog.show();
    		}
    		break;
    		case R.id.playlist_rename:
    		playlistRename();
    		break;
    		case R.id.playlist_duplicate:
    		playlistDuplicate();
    		break;
    		case R.id.playlist_delete:
    		playlistDelete();
    		break;
    	}
    	return super.onOptionsItemSelected(item);
    }
    
    @Override    
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
	   	inflater.inflate(R.menu.playlist_main_menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {    	
    	// Rows carry a String[] tag: index 0 is parsed as the long id, index 1 is a title or a
    	// second value. Views without a tag are ignored.
    	Object selObj = view.getTag();
    	
    	if (selObj != null) {
    		String[] selTag = (String[])selObj;
    		MediaBuilder builder = null;
    		
    		switch(mMediaBuilder.getType()) {
    			case 1 :
    				
    				builder = new MediaBuilder.Builder()
						.exeScreen(2)
						.type(6)
						.keyColumn("artist_id")
						.lKey(Long.valueOf(selTag[0]))
						.title(selTag[1])
						.build();
    				
    				break;
    			case 2 :
    				
    				builder = new MediaBuilder.Builder()
						.exeScreen(3)
						.type(11)
						.keyColumn("album_id")
						.lKey(Long.valueOf(selTag[0]))
						.title(getResources().getString(R.string.albums))
						.build();
    				
    				break;
    			case 3 :
    			case 9 :
    				
    				// The tapped song id and the service's current shuffle state go into a copy of
    				// this builder for screen 4, marked as a specific song.
    				builder = mMediaBuilder.copyNewToScreen(
						4, Long.valueOf(selTag[0]), PlaybackService.get(getActivity()).getCurrentShuffleStatus());
    				builder.setIsSpecificSong(true);
    				
    				break;
    			case 4 :
    				
    				// Type 4: a non-blank selTag[1] is used as an album id. A null selTag[1] falls
    				// back to selTag[0] as a composer name. A blank value shows an error and
    				// returns, and so does a number that fails to parse.
    				try {
	    				if (selTag[1] != null) {
	    					if (selTag[1].trim().length() > 0) {
	    						builder = new MediaBuilder.Builder()
		    	    				.exeScreen(3)
		    	    				.type(11)
		    	    				.keyColumn("album_id")
			    					.lKey(Long.valueOf(selTag[1]))
			    					.title(getResources().getString(R.string.albums))
		    	    				.build();
	    					} else {
	    						showMessage(getString(R.string.composer_wrong_name));
	    						return;
	    					}
	    				} else {
	    					if (selTag[0] != null && selTag[0].trim().length() > 0) {
	    						builder = new MediaBuilder.Builder()
		    	    				.exeScreen(2)
		    	    				.type(4)
		    	    				.keyColumn("composer")
		    	    				.sKey(selTag[0])
		    	    				.title(selTag[0])
		    	    				.build();
	    					} else {
	    						showMessage(getString(R.string.composer_wrong_name));
	    						return;
	    					}
	    				}
    				} catch(Exception e) {
    					showMessage(getString(R.string.composer_wrong_name));
    				}
    				
    				break;
    			case 5 :
    				
    				// Only a blank, non-null genre name is refused; a null name still builds the
    				// type 9 builder.
    				if (selTag[1] != null && selTag[1].trim().length() <= 0) {
    					showMessage(getString(R.string.genre_wrong_name));
    					return;
    				}
    				
    				builder = new MediaBuilder.Builder()
	    				.exeScreen(2)
	    				.type(9)
	    				.lKey(Long.valueOf(selTag[0]))
	    				.title(selTag[1])
	    				.build();
    				
    				break;
    				
				case 7 :
					
					builder = new MediaBuilder.Builder()
						.exeScreen(5)
						.type(10)
						.lKey(Long.valueOf(selTag[0]))
						.title(selTag[1])
						.build();
					
					break;
    			default :
    				break;
    		}
    		
    		mCallback.onItemSelected(builder);
    	}	
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		MediaModel model = null;
		
		// Loader 6 uses fixed arguments that do not depend on this fragment's builder. Every other
		// id, loader 13 included, runs the builder's query, so the indexer reads the same rows as
		// the list.
		if (id == 6) {
			model = MediaUtils.getMediaModel(6, "invalid-x", -9999L, "invalid-x");
		} else {
			model = MediaUtils.getMediaModel(mMediaBuilder.getType(), mMediaBuilder.getKeyColumn(), mMediaBuilder.getLKey(), mMediaBuilder.getSKey());
		}
		
		return new CursorLoader(getActivity(), model.uri, model.projection, model.condition.toString(), model.conditionArgs, model.sortOrder);
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			int loaderId = loader.getId();
			// Section indexer
			if (loaderId == 13)
			{
				// The indexer is looked up again on each delivery and fed the column named by
				// getColumnName.
				mMusicIndexer = (MusicIndexer)getView().findViewById(R.id.section_indexer);
				mMusicIndexer.setOnIndexerListener(this);
				mMusicIndexer.updateCursor(cursor.getColumnIndex(getColumnName()), cursor);
			}
			else
			{
				ListAdapter adapter = getListAdapter();
				// Called for every non-indexer loader; loader 6 matches no case in setHeader, so
				// only loader 1's count reaches the type 1 header.
				setHeader(loaderId, cursor);
				
				if (adapter instanceof CursorAdapter) {
					Cursor orgCursor = null;
					Cursor joinCursor = null;
					
					switch(loaderId) {
						case 1 :
						case 6 :					
							// Each loader's latest cursor is kept: the join waits until both have
							// been loaded, and a later delivery of one is paired with the other's.
							if (loaderId == 1) {
								mTmpCursorForJoin = cursor;
							} else {
								mTmpJoinCursor = cursor;
							}
							if(mTmpCursorForJoin == null || mTmpJoinCursor == null){
								return;
							}
							
							orgCursor = mTmpCursorForJoin;
							joinCursor = mTmpJoinCursor;
							
							break;
						default :						
							// Single-loader lists pass the same cursor as both the list cursor and
							// the join cursor.
							orgCursor = cursor;
							joinCursor = cursor;
							break;
					}
					
					// The loader id goes with the cursors so the adapter can tell which result it
					// was given.
					if (orgCursor != null && joinCursor != null) {
						//checking currentlist changes
						((LibraryCursorAdapter)adapter).setCurrentList(getIsCurrentList());
						((LibraryCursorAdapter)adapter).changeCursor(orgCursor,joinCursor, loader.getId());
					}
					
				} else if(adapter instanceof BaseAdapter) {
	        		((LibraryBaseAdapter) adapter).changeCursor(cursor, loader.getId()); 
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the id and name of the single checked playlist, or null.
	 */
	private String[] validatePlaylist() {
		
		// Counts checked entries in the adapter's position-keyed cache and keeps the last checked
		// key, which is used only when exactly one is checked. For example {0:false, 3:true}
		// selects position 3.
		String[] retValue = null;
		LibraryBaseAdapter adapter = (LibraryBaseAdapter)getListAdapter();
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		
		int selectedPosition = 0;
		int selectedCount = 0;
	
		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()){
			if (entry.getValue()) {
				selectedCount++;
				selectedPosition = entry.getKey();
			}
		}
		
		if (selectedCount == 0) {
			showMessage(getString(R.string.check_empty_err));
		} else if (selectedCount > 1) {
			showMessage(getString(R.string.check_single_err));
		} else {
			
			Cursor cursor = adapter.getCursor();
					
			// The shared adapter cursor is moved to the checked row and then put back, so the
			// adapter's own position does not change.
			int curPos = cursor.getPosition();				
			cursor.moveToPosition(selectedPosition);
					
			String title = cursor.getString(cursor.getColumnIndex("name"));
			String id = cursor.getString(cursor.getColumnIndex("_id"));
											
			cursor.moveToPosition(curPos);
			retValue = new String[] {id, title};
		}
		
		return retValue;
	}
	
	/**
	 * The rename dialog starts with the checked playlist's name and id and hands
	 * MSG_RENAME_PLAYLIST to the worker on dismiss.
	 */
	private void playlistRename() {
		
		final String[] data = validatePlaylist();
		
		if (data != null) {
			NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(), data[1], Long.valueOf(data[0]));
			dialog.setDismissMessage(mHandler.obtainMessage(MSG_RENAME_PLAYLIST, dialog));
			dialog.show();
		}
	}
	
	/**
	 * Delete from the options menu asks for confirmation, then deletes on the UI thread through
	 * the activity's resolver rather than through the worker.
	 */
	private void playlistDelete() {
		
		final String[] data = validatePlaylist();
		
		if (data != null) {
			AlertDialog confirmDialog = getConfirmDialog(getString(R.string.playlist_del_confirm));
			
			confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
					
					Playlist.deletePlaylist(getActivity().getContentResolver(), Long.valueOf(data[0]));
					showMessage(getString(R.string.delete_complete));
					refreshCurrentView();
				}
			}); 
			
			confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() { 
				@Override 
				public void onClick(DialogInterface dialog, int which) { 
				}
			});
			
			confirmDialog.show();
		}
	}
	
	/**
	 * Maps a list type to a type 3 builder for screen 4 keyed by the column for that type, e.g.
	 * type 2 with id 42 gives keyColumn album_id and lKey 42. Types other than 1 to 3 give null,
	 * and every caller checks for it.
	 */
	public static MediaBuilder getBuilderByType(final int type, long intentKey){
		MediaBuilder builder = null;
		
		switch (type){
		case 1 :
			
			builder = new MediaBuilder.Builder()
        	.exeScreen(4)
        	.type(3)
        	.keyColumn("artist_id")
        	.lKey(intentKey)
        	.build();
			
			break; 
		case 2 :
			
			builder = new MediaBuilder.Builder()
        	.exeScreen(4)
        	.type(3)
        	.keyColumn("album_id")
        	.lKey(intentKey)
        	.build();
			
			break;
		case 3 :
			
			builder = new MediaBuilder.Builder()
				.exeScreen(4)
				.type(3)
				.keyColumn("_id")
				.lKey(intentKey)
				.build();
			
			break;
		default :
			break;
		}		
		
		return builder;
	}
	
	/**
	 * The duplicate runs on the worker thread with the playlist id as a Long.
	 */
	public void	playlistDuplicate() {
		
		final String[] data = validatePlaylist();
		
		if (data != null) {
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DUPLICATE_PLAYLIST, (Long.valueOf(data[0]))));
		}
	}
	
	public void refreshCurrentView() {
		// The worker thread calls it too, so the loader is restarted on the UI thread.
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The post can run after the fragment has been detached, so the restart is skipped
				// then. Only the main loader, whose id is the type, is restarted; loaders 6 and 13
				// are not.
				if (isAdded()) {
					LoaderManager lm = getLoaderManager();
					lm.restartLoader(mMediaBuilder.getType(), null, LibraryFragment.this);
				}
			}
		});
	}
	
	/**
	 * Not cancelable, so the dialog closes only through one of the buttons the caller sets.
	 */
	private AlertDialog getConfirmDialog(String text) {
		AlertDialog confirmDialog = new AlertDialog.Builder(getActivity()).create();
		
		confirmDialog.setTitle(getString(R.string.confirmation));
		confirmDialog.setMessage(text); 
		confirmDialog.setCancelable(false); 
		
		return confirmDialog;
	}
	
	/**
	 * Types other than 1, 2, 3 and 6 give an empty column name.
	 */
	private String getColumnName()
	{
		String result = "";
		int type = mMediaBuilder.getType();
		
		switch(type){
		case 1 :
		case 6 :
			result = "artist";
			break;
		case 2 :
			result = "album";
			break;
		case 3 :
			result = "title";
			break;
		default :
			break;
		}
		
		return result;
	}
	
	/**
	 * type is the loader id. For example, loader 1 with 12 rows gives all_album + " - 12 " +
	 * artists. For 3 and 9 the text goes to the footer, and the shuffle button is hidden when
	 * there are 0 or 1 rows.
	 */
	private void setHeader(int type, Cursor cursor){
		String headerText = "";

		switch (type){
		case 1 :
			headerText = getResources().getString(R.string.all_album)
					+ " - " + cursor.getCount() + " " + getResources().getString(R.string.artists);					

			break;
		case 2 :
			headerText = getResources().getString(R.string.all_song)
				+ " - " + cursor.getCount() + " " + getResources().getString(R.string.albums);	
			
			break;
		case 3 :
		case 9 :
			
			headerText = new StringBuilder(String.valueOf(cursor.getCount()))
				.append(" ").append(getActivity().getResources().getString(R.string.songs)).toString();
			
			mFooterText.setText(headerText);
			
			if (cursor.getCount() <= 1) {
				mHeaderBtn.setVisibility(View.INVISIBLE);
			} else {
				mHeaderBtn.setVisibility(View.VISIBLE);
			}
			
			break;
		default :
			break;
		}
		
		// Loader ids with no case leave the text empty, so mHeaderText, which those types never
		// inflate, is not touched.
		if (headerText.length() > 0) {
			mHeaderText.setText(headerText);
			mHeaderText.setTypeface(MediaUtils.getBoldRobotoFont(getActivity()));
		}
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		ListAdapter adapter = getListAdapter();
		
		// CursorAdapter is tested before BaseAdapter for the same subclass reason as in
		// onLoadFinished.
		if (adapter instanceof CursorAdapter) {
			((LibraryCursorAdapter) adapter).swapCursor(null);
		} else if (adapter instanceof BaseAdapter) {
			((LibraryBaseAdapter) adapter).closeCursor();
		}
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void onClick(View v) {

		// Only the shuffle button of types 3 and 9 has this fragment as its listener. It opens
		// screen 4 with shuffle set and an extra argument of -9999L.
		switch(this.mMediaBuilder.getType()) {
		case 3 :
		case 9 :
		try{
			MediaBuilder builder = null;
			
			builder = mMediaBuilder.copyNewToScreen(4, true);
    		builder.setLExtraArg(-9999L);
			
			mCallback.onItemSelected(builder);
		}catch(Exception e){
		}catch(OutOfMemoryError e){			
		}	
			break;
		default:
			break;
		}
		
	}

	/**
	 * Runs on the worker thread and writes through the resolver taken in onCreate. Each branch
	 * then calls refreshCurrentView, which posts the reload to the UI thread. Every message is
	 * reported as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		switch (msg.what) {
			case MSG_NEW_PLAYLIST: {
				NewPlaylistDialog dialog = (NewPlaylistDialog)msg.obj;
				if (dialog.isAccepted()) {
			    	String name = dialog.getText();
			    	Playlist.createPlaylist(mContentResolver, name);
			    	refreshCurrentView();
				} 
			} break;
			case MSG_RENAME_PLAYLIST: {
				NewPlaylistDialog dialog = (NewPlaylistDialog)msg.obj;
				if (dialog.isAccepted()) {
			    	Playlist.renamePlaylist(mContentResolver, dialog.getId(), dialog.getText());
			    	refreshCurrentView();
				} 
			} break;
			case MSG_DELETE_PLAYLIST: {
		    	Playlist.deletePlaylist(mContentResolver, (Long)msg.obj);
		    	refreshCurrentView();
			} break;
			case MSG_DUPLICATE_PLAYLIST: {
				Playlist.duplicatePlaylist(mContentResolver, (Long)msg.obj);
				refreshCurrentView();
			}
		}
		
		return true;
	}
	
	// Context menu
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The row's id travels in an Intent set on each item, since onContextItemSelected has only
		// the MenuItem to read from.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		View targetView = info.targetView;
		
		String[] selTag = (String[])targetView.getTag();
		Intent paramIntent = new Intent();
		
		if (selTag != null) {
			switch (this.mMediaBuilder.getType()) {
				// Type 7 gets a fixed header and the four playlist actions. Every other registered
				// type gets play, add to playlist and add to queue, with selTag[1] as the header.
				case 7 :	
					paramIntent.putExtra(INTENT_KEY, Long.valueOf(selTag[0]));
					
					menu.setHeaderTitle(R.string.playlist_menu);					
					menu.add(0, MENU_PLAY_ALL, 0, R.string.play_all).setIntent(paramIntent);
					menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(paramIntent);
					menu.add(0, MENU_RENAME, 0, R.string.rename).setIntent(paramIntent);
					menu.add(0, MENU_DUPLICATE, 0, R.string.duplicate).setIntent(paramIntent);
					break ;
				default :
					paramIntent.putExtra(INTENT_KEY, Long.valueOf(selTag[0]));
					
					menu.setHeaderTitle(selTag[1]);					
					menu.add(0, MENU_PLAY, 0, R.string.play).setIntent(paramIntent);
					menu.add(0, MENU_ADDTOPLAYLIST, 0, R.string.add_to_playlist).setIntent(paramIntent);
					menu.add(0, MENU_ADDTOQUEUE, 0, R.string.add_to_queue).setIntent(paramIntent);
					
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent intent = null;
		MediaBuilder builder = null;
		
		switch (item.getItemId()) {
			case MENU_RENAME: 
				intent = item.getIntent();
				
				// getLongExtra gives -9999L when the extra is absent.
				long id = intent.getLongExtra(INTENT_KEY, -9999L);
				// The name is read from the provider so the dialog opens with the current name.
				String name = Playlist.getPlaylistName(getActivity().getContentResolver(), id);
				
				NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(), name, id);
				dialog.setDismissMessage(mHandler.obtainMessage(MSG_RENAME_PLAYLIST, dialog));
				dialog.show();
				break;
			case MENU_DUPLICATE: 
				intent = item.getIntent();
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DUPLICATE_PLAYLIST, Long.valueOf(intent.getLongExtra(INTENT_KEY, -9999L))));
				
				break;
			case MENU_DELETE: 
				intent = item.getIntent();
				// Delete from the context menu skips the confirmation dialog and goes straight to
				// the worker thread.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_PLAYLIST, Long.valueOf(intent.getLongExtra(INTENT_KEY, -9999L))));
				
				break;
			case MENU_PLAY_ALL:
				intent = item.getIntent();
				
				builder = new MediaBuilder.Builder()
					.exeScreen(4)
					.type(10)
					.lKey(intent.getLongExtra(INTENT_KEY, -9999L))
					.build();
				
				mCallback.onItemSelected(builder);
				 
				break;
			case MENU_PLAY :
				intent = item.getIntent();
				// Only types 1 to 3 produce a builder, so play does nothing for other lists.
				builder = getBuilderByType(this.mMediaBuilder.getType(), intent.getLongExtra(INTENT_KEY, -9999L));
				
				if(builder != null){
					mCallback.onItemSelected(builder);
				}
				
				break;
			case MENU_ADDTOPLAYLIST :
				intent = item.getIntent();
				builder = getBuilderByType(this.mMediaBuilder.getType(), intent.getLongExtra(INTENT_KEY, -9999L));
				
				if(builder != null){
					showPlaylistDialog(builder);
				}
				
				break;
			case MENU_ADDTOQUEUE :
				// Adding to the queue is refused while the queue builder's type is 15, or while
				// nothing is queued.
				MediaBuilder queueBuilder = PlaybackService.get(getActivity()).getMediaBuilder();
				// Nothing queued shows the no_playlist message; a queue of type 15 refuses with a
				// different message.
				if(queueBuilder == null){
					showMessage(getString(R.string.no_playlist));
				}else if(queueBuilder.getType() == 15){
					showMessage(getString(R.string.not_support_demo));
				}else{
					intent = item.getIntent();
					builder = getBuilderByType(this.mMediaBuilder.getType(), intent.getLongExtra(INTENT_KEY, -9999L));
					
					if(builder != null){
						PlaybackService.get(getActivity()).queryForQueue(builder);
					}
				}
				
				break;
			default:
				break;
		}
		
		return true;
	}
	
	/**
	 * Queries the playlists synchronously on the UI thread and lists them in a dialog; tapping one
	 * adds the builder's songs to it.
	 */
	private void showPlaylistDialog(final MediaBuilder builder) {
		
		final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.playlist_dialog);
        dialog.setTitle(getActivity().getResources().getString(R.string.playlists));
        
        MediaModel model = MediaUtils.getMediaModel(7, "invalid-x", -9999L, "invalid-x");
		
        Cursor cursor = getActivity().getContentResolver().query(model.uri, model.projection, model.condition.toString(), model.conditionArgs, model.sortOrder);
        
        ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
        listView.setAdapter(new PlaylistDialogAdapter(getActivity(), cursor, false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l_pos) {
				dialog.dismiss();
				
				// The adapter must tag each row view with its playlist id as a Long, or this cast
				// fails.
				Playlist.libraryToPlayList(getActivity().getContentResolver(), (Long) view.getTag(), builder);
				showMessage(getString(R.string.add_playlist_complete));
			}
        });
        PlaylistDialogAdapter.closeCursorOnDismiss(dialog, cursor);
        
        dialog.show();
    }

	@Override
	public void onPositionChanged(int section) {
		ListView list = getListView();
		int offset = list.getHeaderViewsCount();
		list.setSelectionFromTop(section + offset, 0);
	}
	
	private void showMessage(String message){
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll events arriving before loader 13 has delivered, or on types without an indexer,
		// are ignored.
		if (mMusicIndexer == null) return;
		
		//To show or hide music indexer
		final int indexerVisibility = mMusicIndexer.getVisibility();
		
		switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL :
				
				// Only a touch scroll that starts while the indexer is invisible asks for it to be
				// shown.
				if (indexerVisibility == View.INVISIBLE)
					mNeedsFadeAnim = true;
				
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE :
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING :
				
				if (mNeedsFadeAnim) {
					mNeedsFadeAnim = false;
					mMusicIndexer.setShown(true);
				}
				
				break;
			default :
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount){
	}

}
