/*
 * Hosts the app's main screen: a navigation drawer and one fragment container, main_content, whose
 * back stack receives every library, folder and playlist list through replaceFragment. Selections
 * from the list fragments arrive through the listener callbacks and mostly go to openScreen.
 * openScreen uses the MediaBuilder's exeScreen value either to push another fragment or to hand
 * the builder to PlaybackService and start PlayerActivity. Delayed work runs on mUiHandler, whose
 * handleMessage restores playback 400 ms after creation, recomputes the search item's visibility
 * and waits for the service's song search before the folder list opens. Search suggestions come
 * from three MediaStore queries merged into one cursor.
 */
package com.belnefen.audio;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.MusicSuggestionAdapter;
import com.belnefen.fragment.FolderFragment;
import com.belnefen.fragment.LibraryDetailFragment;
import com.belnefen.fragment.LibraryFragment;
import com.belnefen.fragment.MainListFragment;
import com.belnefen.fragment.MediaPlayListFragment;
import com.belnefen.fragment.PlayListFragment;
import com.belnefen.media.MediaBuilder;
import com.belnefen.service.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements each list fragment's selection listener so the fragments report choices here, and
 * Handler.Callback so mUiHandler's messages land in handleMessage.
 */
public class MainActivity extends Activity
        implements MainListFragment.OnMainListSelectedListener, LibraryFragment.OnLibrarySelectedListener, LibraryDetailFragment.OnLibraryDetailSelectedListener, PlayListFragment.OnPlayListSelectedListener, MediaPlayListFragment.OnMediaPlayListSelectedListener, FolderFragment.OnFolderSelectedListener, Handler.Callback {

    private static final String TAG = "MainActivity";

    /**
     * Used both as fragment tags and as back-stack entry names in replaceFragment, so a second
     * request for the same tag pops back to the existing entry; onKeyUp compares the top entry's
     * name with TAG_FOLDER.
     */
    public static final String TAG_MAIN = "main";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_ARTIST = "artist";
    public static final String TAG_ALBUM = "album";
    public static final String TAG_SONG = "song";
    public static final String TAG_PLAYLIST = "playlist";
    public static final String TAG_FOLDER = "folder";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Boolean extra checked in onNewIntent; when true the activity finishes and the whole process
     * is killed, not only this activity.
     */
    public static final String ACTION_MAIN_ACTIVITY_CLOSE = "com.belnefen.audio.MAIN_ACTIVITY_CLOSE";
    private SearchView mSearchView;
    private Menu mMainMenu = null;

    /**
     * Message codes dispatched by handleMessage; all of them are sent through mUiHandler.
     */
    private final static int MSG_INIT_PLAY_PROCESS = 10;
    private final static int MSG_CHK_FRAG_PROCESS = 11;
    private final static int MSG_CHK_FIND_SONG_PROCESS = 12;
    private final static int MSG_FIND_SONG_PROCESS_COMPLETE = 13;

    /**
     * Created with this activity as its Callback while the activity is constructed, which happens
     * on the main thread, so handleMessage runs there and can touch views and fragments.
     */
    private Handler mUiHandler = new Handler(this);
    /**
     * Last computed visibility of the search item, kept so that onCreateOptionsMenu can apply it
     * to a freshly inflated menu; only the MSG_CHK_FRAG_PROCESS handler changes it.
     */
    private boolean mPrevSearchStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // set up the drawer's list view with items and click listener
        mDrawerList.setAdapter(new DrawerAdapter());
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // With a null tag the main list becomes the first back-stack entry; onKeyUp relies on this
        // when one remaining entry means finish, and drawer position 0 relies on it when popping
        // back.
        replaceFragment(MainListFragment.newInstance(), null);

        // The service is started only when no instance exists; handleMessage reaches it through
        // PlaybackService.get only after the 400 ms delay below, not during onCreate.
        if (!PlaybackService.hasInstance()) {
            startService(new Intent(this, PlaybackService.class));
        }
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_INIT_PLAY_PROCESS), 400);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra(ACTION_MAIN_ACTIVITY_CLOSE, false)) {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }else {
            // -9 marks a missing wg_status extra, and such intents are ignored; otherwise the
            // status is passed on to PlayerActivity, but only if the service exists and reports it
            // is ready to play.
            int widgetStatus = intent.getIntExtra("wg_status", -9);
            if (widgetStatus == -9) {
                return;
            } else {
                if (PlaybackService.hasInstance() && PlaybackService.get(this).isReadyForPlay()) {
                    Intent playIntent = new Intent(this, PlayerActivity.class);
                    playIntent.putExtra("wg_status", widgetStatus);
                    startActivity(playIntent);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for the search listeners, the MSG_CHK_FRAG_PROCESS handler and the menu key in
        // onKeyUp, which all look items up on it later.
        mMainMenu = menu;
        getMenuInflater().inflate(R.menu.player_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Starts with the last known visibility; setOptionMenu at the end of this method schedules
        // a fresh check for the fragment now shown.
        searchItem.setVisible(mPrevSearchStatus);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(
                new ComponentName(this, SearchResultActivity.class)));
        mSearchView.setQueryHint(getString(R.string.menu_search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses the search field and returns false so the SearchView still performs
                // its default submit, sending the query to the searchable activity set up from
                // SearchResultActivity's info.
                searchItem.collapseActionView();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke rebuilds the suggestion list from MediaStore; see updateCursor.
                updateCursor(s);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The player_top button is hidden while the search field is expanded and shown
                // again on collapse; returning true lets the expand or collapse go ahead.
                mMainMenu.findItem(R.id.player_top).setVisible(false);
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mMainMenu.findItem(R.id.player_top).setVisible(true);
                return true;
            }
        });
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning false leaves keyboard selection of a suggestion to the SearchView's
                // default handling.
                return false;

            }
            @Override
            public boolean onSuggestionClick(int position) {
                // The cast holds because every suggestions adapter this class sets on mSearchView
                // is a MusicSuggestionAdapter; the chosen row becomes a MediaBuilder that goes
                // through the same openScreen dispatch as list selections.
                MusicSuggestionAdapter adapter = (MusicSuggestionAdapter) mSearchView.getSuggestionsAdapter();
                MediaBuilder builder = adapter.getSelectedInfo(position);
                searchListItemSelected(builder);
                return true;
            }
        });

        // Starts with no cursor and no counts until the first text change supplies them.
        mSearchView.setSuggestionsAdapter(new MusicSuggestionAdapter(this, null, null));
        setOptionMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the service still exists is it asked to refresh the widget and to apply
        // setBelnefenOption as this activity goes away.
        if(PlaybackService.hasInstance()) {
            PlaybackService.get(this).updateWidget();
            PlaybackService.get(this).setBelnefenOption();
        }
    }

    /**
     * Swaps fragments in the main content view
     */
    private void callLibraryFragment(int type, String tagName, String title) {
        ListFragment newFragment = null;
        // Type 8 opens the folder browser; every other type becomes a LibraryFragment whose
        // builder has exeScreen 1 with the given type and title, for example 1, TAG_ARTIST and the
        // artists string from the drawer.
        if (type == 8) {
            newFragment  = FolderFragment.newInstance();
        }else {
            MediaBuilder builder = new MediaBuilder.Builder().exeScreen(1).type(type).title(title).build();
            newFragment = LibraryFragment.newInstance(builder);
        }
        replaceFragment(newFragment, tagName);
    }

    private void replaceFragment(ListFragment newFragment, String tagName) {
        // Three cases: a null tag pushes a new unnamed entry each time, so repeated calls stack
        // up; a tag already present pops back to that entry and commits an empty transaction; a
        // new tag replaces the content with a fade and names the back-stack entry after the tag.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Looked up before the branches; with a null tag the result is not used.
        Fragment frg = getFragmentManager().findFragmentByTag(tagName);
        if (tagName == null) {
         // Replace whatever is in the main_content view with this fragment
            transaction.replace(R.id.main_content, newFragment);
            transaction.addToBackStack(null);
        }else if (frg != null) {
            // Flag 0 pops only the entries above the named one, so from main, artist, detail a
            // second artist request returns to the existing artist list.
            getFragmentManager().popBackStackImmediate(tagName, 0);
        }else {
            // Replace whatever is in the main_content view with this fragment
            transaction.replace(R.id.main_content, newFragment, tagName);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.addToBackStack(tagName);
        }
        // Commit the transaction
        transaction.commit();
    }

    /**
     * Drawer positions match the order of DrawerAdapter.MENUS, so reordering that array requires
     * changing this switch too.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            final Resources rsc = getApplication().getResources();
            switch (position) {
                case 0:
                    // Returns to the main list by popping the second entry and everything above
                    // it, inclusive; with main, album, detail on the stack, entry 1 is album and
                    // the pop leaves only main. With one entry nothing is popped.
                    if (getFragmentManager().getBackStackEntryCount() > 1) {
                        FragmentManager.BackStackEntry currentBackStack = getFragmentManager().getBackStackEntryAt(1);
                        getFragmentManager().popBackStackImmediate(currentBackStack.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;

                case 1:
                    callLibraryFragment(1, TAG_ARTIST, rsc.getString(R.string.artists));
                    break;

                case 2:
                    callLibraryFragment(2, TAG_ALBUM, rsc.getString(R.string.albums));
                    break;

                case 3:
                    callLibraryFragment(3, TAG_SONG, rsc.getString(R.string.songs));
                    break;

                case 4:
                    // The folder list opens at once only if the service reports its song search is
                    // finished; otherwise MSG_CHK_FIND_SONG_PROCESS starts a wait and the folder
                    // list opens later from MSG_FIND_SONG_PROCESS_COMPLETE.
                    if (!PlaybackService.get(getApplicationContext()).getIsFinishSearchSongs()) {
                        mUiHandler.sendEmptyMessageDelayed(MSG_CHK_FIND_SONG_PROCESS, 200);
                    }else {
                        callLibraryFragment(8, TAG_FOLDER, rsc.getString(R.string.folders));
                    }

                    break;

                case 5:
                    callLibraryFragment(7, TAG_PLAYLIST, rsc.getString(R.string.playlists));
                    break;

                case 6:
                    startActivity(new Intent(getApplicationContext(), InformationActivity.class));
                    break;

                default:
                    break;
            }

            // update selected item and title, then close the mDrawerLayout
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * Supplies the drawer's seven titles; the item for each position is a string resource id, and
     * positions 1 to 3 get the top-group styling.
     */
    private class DrawerAdapter extends BaseAdapter {
        private final int[] MENUS = new int[]{
                R.string.category,
                R.string.artists,
                R.string.albums,
                R.string.songs,
                R.string.folders,
                R.string.playlists,
                R.string.information,
        };

        @Override
        public int getCount() {
            return MENUS.length;
        }

        @Override
        public Object getItem(int position) {
            return MENUS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = LayoutInflater.from(MainActivity.this).inflate(R.layout.drawer_list_item, null, false);
            } else {
                view = convertView;
            }
            TextView title = (TextView) view.findViewById(R.id.left_menu_item_title);
            ImageView dividerView = (ImageView) view.findViewById(R.id.left_menu_divider);

            // Visibility, background and divider are set on every call because a recycled
            // convertView still carries the styling of the row it last showed.
            dividerView.setVisibility(View.VISIBLE);
            switch (position) {
                case 1:
                case 2:
                case 3:
                    title.setBackgroundResource(R.drawable.menu_list_top_selector);
                    dividerView.setImageResource(R.drawable.main_drawer_list_top_items_divider);
                    break;

                default:
                    title.setBackgroundResource(R.drawable.menu_list_bottom_selector);
                    dividerView.setImageResource(R.drawable.main_drawer_list_bottom_items_divider);
                    break;
            }
            title.setText(MENUS[position]);
            return view;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the mDrawerLayout.
        // ActionBarDrawerToggle will take care of this.
        switch (item.getItemId()) {
        // player_top reopens the player: with no current builder in the service the playlist saved
        // in preferences is used, and a toast appears when there is none; with a current builder
        // its LExtraArg is set to the current song's id before it is sent to addSongs again.
        case R.id.player_top:
            PlaybackService service = PlaybackService.get(getApplicationContext());
            if (service.getMediaBuilder() == null) {
                MediaBuilder builder = service.getPlaylistFromPref();
                if (builder == null) {
                    showMessage(getResources().getString(R.string.no_playlist));
                }else {
                    openPlayer(builder);
                }
            }else {
                MediaBuilder builder = service.getMediaBuilder();
                builder.setLExtraArg(service.getCurrentSong().id);
                openPlayer(builder);
            }
            break;

        default:
            // Any other item goes to the drawer toggle, which consumes the home icon click;
            // anything it does not handle falls through to the superclass.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }



    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // The menu key triggers the stored menu's playlist_top item instead of the usual menu
        // handling, and the event is consumed.
        case KeyEvent.KEYCODE_MENU:
            mMainMenu.performIdentifierAction(R.id.playlist_top, 0);
            return true;

        case KeyEvent.KEYCODE_BACK:
            // With only the main list on the back stack the activity finishes; with more, a folder
            // fragment on top first gets to move up one folder, and if callParentView reports it
            // did, the key is consumed, otherwise the event goes to super.onKeyUp.
            if (getFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            } else if (getFragmentManager().getBackStackEntryCount() > 1) {
                // The top entry is at the last index; its name is the tag given in
                // replaceFragment, so only folder lists opened with TAG_FOLDER match.
                FragmentManager.BackStackEntry currentBackStack = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount()-1);
                if (TAG_FOLDER.equals(currentBackStack.getName())) {
                    FolderFragment folderFragment = (FolderFragment) getFragmentManager().findFragmentByTag(currentBackStack.getName());
                    if (folderFragment.callParentView()) {
                        return true;
                    }
                }
            }
            break;

        default:
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Main list of library categories; user selects one item from these
     * @param type
     * @param tagName
     * @param title
     */
    @Override
    public void onMainListItemSelected(int type, String tagName, String title) {
        // Types from the main list go straight to callLibraryFragment, so a type 8 here opens the
        // folder list without the song-search wait that drawer position 4 applies.
        callLibraryFragment(type, tagName, title);
    }

    /**
     * list of songs, and user selects song/album/artist.
     * @param builder - builder for media library
     */
    @Override
    public void onItemSelected(MediaBuilder builder) {
        openScreen(builder);
    }

    /**
     * list of detail library executed by artist or album
     * @param builder - builder for media
     */
    @Override
    public void onDetailItemSelected(MediaBuilder builder) {
        openScreen(builder);
    }

    /**
     * list of playlists.
     * user selects playlist to play from list.
     * @param builder - builder for song playlist
     */
    @Override
    public void onPlayListItemSelected(MediaBuilder builder) {
        // Unlike the other selection callbacks, playlist choices skip openScreen and go directly
        // to the service and the player.
        openPlayer(builder);
    }

    /**
     * media play list of playlist. user selects media to play from playlist
     * @param builder - builder for playing
     */
    @Override
    public void onMediaPlayItemSelected(MediaBuilder builder) {
        openScreen(builder);
    }

    /**
     * item selected in the folder list
     * @param mediaBuilder
     */
    @Override
    public void onFolderItemSelected(MediaBuilder mediaBuilder) {
        openScreen(mediaBuilder);
    }

    /**
     * This action only is selected in search menu
     * @param mediaBuilder
     */
    private void searchListItemSelected(MediaBuilder mediaBuilder) {
        openScreen(mediaBuilder);
    }

    /**
     * execute libraryFragment or open player activity
     *
     * @param builder
     */
    private void openScreen(MediaBuilder builder) {
        // Dispatches on exeScreen: 1, 2, 3 and 5 push LibraryFragment, LibraryDetailFragment,
        // PlayListFragment and MediaPlayListFragment as unnamed back-stack entries, 4 queues the
        // builder in the service and opens PlayerActivity, and any other value does nothing.
        switch (builder.getExeScreen()) {
        case 1:
                replaceFragment(LibraryFragment.newInstance(builder), null);
            break;

        case 2:
                replaceFragment(LibraryDetailFragment.newInstance(builder), null);
            break;

        case 3:
                replaceFragment(PlayListFragment.newInstance(builder), null);
            break;

        case 4:
            callPlaybackService(builder);
            Intent playerIntent = new Intent(this, PlayerActivity.class);
            startActivity(playerIntent);
            break;

        case 5:
            replaceFragment(MediaPlayListFragment.newInstance(builder), null);
            break;
        }
    }

    /**
     * play player
     *
     * @param builder
     */
    private void openPlayerWithPause(MediaBuilder builder) {
        // Used for startup restoration and the sample song, where songs are queued through
        // addSongsWithPause; openPlayer below uses addSongs for menu and playlist selections.
        callPlaybackServiceWithPause(builder);
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        startActivity(playerIntent);
    }

    /**
     * play player
     *
     * @param builder
     */
    private void openPlayer(MediaBuilder builder) {
        callPlaybackService(builder);
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        startActivity(playerIntent);
    }

    /**
     * Send mediabuilder data to service for playing song
     *
     * @param builder - builder for service play
     */
    private void callPlaybackServiceWithPause(MediaBuilder builder) {
        PlaybackService.get(getApplicationContext()).addSongsWithPause(builder);
    }

    /**
     * Send mediabuilder data to service for playing song
     *
     * @param builder - builder for service play
     */
    private void callPlaybackService(MediaBuilder builder) {
        PlaybackService.get(getApplicationContext()).addSongs(builder);
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch(msg.what) {
        // Restores playback after launch: the service is initialised, then its current builder is
        // reused if something is playing or paused, else the saved playlist; if neither exists,
        // the bundled sample is queued and GuideActivity is shown.
        case MSG_INIT_PLAY_PROCESS:
            PlaybackService playbackservice = PlaybackService.get(this);
            playbackservice.initServiceToPlay();
            MediaBuilder builder = null;
            if (playbackservice.isPlayingOrPause()) {
                builder = playbackservice.getMediaBuilder();
            }else {
                builder = playbackservice.getPlaylistFromPref();
            }
            if (builder != null){
                openPlayerWithPause(builder);
            }else {
                playSampleSong();
                startActivity(new Intent(this, GuideActivity.class));
            }
            break;

        case MSG_CHK_FRAG_PROCESS:
            // Skipped until onCreateOptionsMenu has stored the menu; the result is also stored so
            // a later menu inflation starts with it.
            if (mMainMenu != null) {
                MenuItem searchItem = mMainMenu.findItem(R.id.menu_search);
                mPrevSearchStatus = checkSearchBoxVisibility();
                searchItem.setVisible(mPrevSearchStatus);
            }
            break;

        case MSG_CHK_FIND_SONG_PROCESS:
            final PlaybackService service = PlaybackService.get(getApplicationContext());
            final ProgressDialog dialog = new ProgressDialog(this);
            // wait for the song search to finish, giving up after 10 tries
            Thread checkFindSongThread = new Thread() {
                int tryCount = 0;
                int result = 1;
                public void run() {
                    // Each pass posts the dialog to the UI thread and sleeps 300 ms; tryCount goes
                    // from 0 to 10 over ten passes and the eleventh pass breaks with result -1,
                    // about 3.3 s in all, while a finished search ends the loop with result 1.
                    while (!service.getIsFinishSearchSongs()) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.setMessage(getString(R.string.loading));
                                    dialog.setTitle(getString(R.string.please_wait));
                                    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    // The dialog cannot be cancelled by the user, so it stays
                                    // until the loop ends and dismisses it.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    dialog.show();
                                }
                            });
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (tryCount >= 10) {
                            result = -1;
                            break;
                        } else {
                            tryCount++;
                        }
                    }
                    dialog.dismiss();
                    // The result travels in arg1 back to the UI thread, where
                    // MSG_FIND_SONG_PROCESS_COMPLETE chooses between opening folders and a toast.
                    mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_FIND_SONG_PROCESS_COMPLETE, result, 0, null), 200);
                }
            };
            checkFindSongThread.start();
            break;

        case MSG_FIND_SONG_PROCESS_COMPLETE:
            // Any arg1 other than -1 means the search finished within the wait.
            if (msg.arg1 != -1) {
                callLibraryFragment(8, TAG_FOLDER, getApplication().getResources().getString(R.string.folders));
            }else {
                showMessage(getResources().getString(R.string.song_folder_finding));
            }
            break;

        }

        // Every message is reported as handled, including unknown codes.
        return true;
    }

    /**
     * Copies the stream into the file in 2048-byte chunks. The input stream is not closed here;
     * the caller owns it. Any exception ends the copy silently and deletes the partly written
     * file.
     */
    public static void writeBytesToFile(InputStream is, File file)
    {
        FileOutputStream fos = null;
        try
        {
            byte[] data = new byte[2048];
            fos = new FileOutputStream(file);

            int nbread = 0;
            // read returns -1 only at end of stream; each pass writes just the nbread bytes it
            // filled, so a short final read adds no stale bytes from earlier chunks.
            while((nbread = is.read(data))> -1){
                fos.write(data, 0, nbread);
            }
        }
        catch (Exception ex){
            // a partial copy is not kept, so the next call copies again
            file.delete();
        }
        finally {
            // Closing happens whether or not the copy succeeded, and a failure to close is
            // ignored.
            if(fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                }
        }

    }

    private void playSampleSong() {
        try {
            // The asset is opened on every call but copied only when tempmusic.mp3 is missing from
            // the app's private files directory; later calls reuse that copy.
            InputStream is = getAssets().open("demo.mp3", AssetManager.ACCESS_RANDOM);

            File sampleSong = getFileStreamPath("tempmusic.mp3");
            if (!sampleSong.exists()) {
                writeBytesToFile(is, sampleSong);
                // .nomedia, created in the same private directory as the copy, is the Android
                // marker telling the media scanner to skip that directory.
                File file = getFileStreamPath(".nomedia");
                try {
                    file.createNewFile();
                } catch(IOException e) {}
            }
            is.close();

            String song_path;
            // The canonical path is preferred; if resolving it throws, the absolute path is used
            // instead.
            try {
                song_path = sampleSong.getCanonicalPath();
            } catch (Exception e) {
                song_path = sampleSong.getAbsolutePath();
            }
            // The builder carries type 15 and the file path as sKey and is queued paused through
            // openPlayerWithPause.
            MediaBuilder builder = new MediaBuilder.Builder().type(15).sKey(song_path).build();
            openPlayerWithPause(builder);
        } catch (IOException ex) {
            return;
        }
    }

    private void setOptionMenu() {
        // Removing pending checks first makes rapid repeated calls collapse into one check, 200 ms
        // after the last call.
        mUiHandler.removeMessages(MSG_CHK_FRAG_PROCESS);
        mUiHandler.sendEmptyMessageDelayed(MSG_CHK_FRAG_PROCESS, 200);
    }

    /**
     * Check this is main list or artist, album, song library fragment
     * Search function only work in this fragment
     * @return visibility of search box
     */
    private boolean checkSearchBoxVisibility() {
        boolean result = false;
        try {
            // Only the main list and LibraryFragments of type 1, 2 or 3, the artist, album and
            // song lists the drawer opens, show the search item; any exception, such as a failed
            // cast, yields false.
            Fragment frg = getFragmentManager().findFragmentById(R.id.main_content);
            if (frg instanceof MainListFragment) {
                result = true;

            } else if (frg instanceof LibraryFragment) {
                int libType = ((LibraryFragment)frg).mCurrentType;
                if (libType == 2 || libType == 1 || libType == 3) {
                    result = true;
                }
            }
        } catch(Exception ex) {
            return false;
        }
        return result;
    }

    private void updateCursor(String cons) {
        final String searchStr = cons;
        // The queries run inside a Runnable posted to the SearchView, so they execute on the UI
        // thread after the current keystroke's handling returns.
        mSearchView.post(new Runnable() {

            @Override
            public void run() {
                Cursor[] cur = new Cursor[3];
                // artist, album, song
                int[] type = new int[]{1, 2, 3};
                int[] count = new int[3];
                // Cursors are gathered in the fixed order artist, album, song, and MergeCursor
                // concatenates them in that order; with 2 artists, 1 album and 4 songs the rows
                // are 0-1, 2 and 3-6 and count is {2, 1, 4}.
                for (int i = 0; i < type.length; i++) {
                    cur[i] = getSuggestionCursor(type[i], searchStr);
                    count[i] = cur[i].getCount();
                }
                MergeCursor cursor = new MergeCursor(cur);
                CursorAdapter oldAdapter = mSearchView.getSuggestionsAdapter();
                // The new adapter is installed before the old one drops its cursor, so the old
                // cursor is released only once the view has moved to the new adapter.
                mSearchView.setSuggestionsAdapter(new MusicSuggestionAdapter(MainActivity.this, cursor, count));
                // the previous keystroke's cursors are closed
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }
                mSearchView.getSuggestionsAdapter().notifyDataSetChanged();
            }
        });
    }

    private Cursor getSuggestionCursor(int type, String cons) {
        Uri uri = null;
        String nameField = "";
        String[] colArray = null;
        String sortorder = null;
        // Song queries prepend extra conditions before the shared LIKE clause; artists and albums
        // match on name alone.
        StringBuffer selection = new StringBuffer();
        switch (type) {

        case 2:
            uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            nameField = MediaStore.Audio.Albums.ALBUM;
            colArray = new String[] {
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ARTIST,
                    MediaStore.Audio.Albums.ALBUM_ART,
                    MediaStore.Audio.Albums.ALBUM,
                    "artist_id"
                    };
            sortorder = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
            break;

        case 1:
            uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            nameField = MediaStore.Audio.Artists.ARTIST;
            colArray = new String[] {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST
                    };
            sortorder = MediaStore.Audio.Artists.DEFAULT_SORT_ORDER;
            break;

        case 3:
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            nameField = MediaStore.Audio.Media.TITLE;
            colArray = new String[] {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID
                    };
            sortorder = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
            // Songs must be flagged as music and have a non-empty data path; the trailing AND
            // joins this to the LIKE clause appended below.
            selection.append(MediaStore.Audio.Media.IS_MUSIC + " AND " + "length(" + MediaStore.Audio.Media.DATA + ") AND ");
            break;
        }
        selection.append(String.format("%s LIKE ?", nameField));
        // The typed text is wrapped in % wildcards and bound as a selection argument, so typing
        // love for songs binds %love% to the title LIKE ? clause and matches any title containing
        // it.
        String[] selectionArgs = new String []{"%"+cons+"%"};
        return getContentResolver().query(uri, colArray, selection.toString(), selectionArgs, sortorder);
    }

    @Override
    public void onSampleSongPlay() {
        // Requested through one of the implemented listener interfaces; reuses the cached copy if
        // present and queues the sample paused.
        playSampleSong();
    }

}
