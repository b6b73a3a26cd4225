/*
 * Browses folders and lets the user play, queue, tag, copy, rename and delete the files in them,
 * with two modes: the whole file tree, or only the song folders that PlaybackService reports.
 * Folder listings are built on a low-priority HandlerThread through mHandler, and the results come
 * back through mUiHandler; both handlers deliver to the same handleMessage switch. Menu actions
 * read the adapter's checked cache, and file changes are then pushed into MediaStore by a scan of
 * the new paths and row deletes for the old ones. The modes share mIsAllFolder,
 * mCurrentFolderCanPlay, mMusicConfirmCache, mHistForPosition and mSongFolderStack. onCreate must
 * run before onActivityCreated, which starts the first query.
 */
package com.belnefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.adapter.FolderBaseAdapter;
import com.belnefen.adapter.PlaylistDialogAdapter;
import com.belnefen.audio.R;
import com.belnefen.audio.TagEditActivity;
import com.belnefen.constants.MediaConstants;
import com.belnefen.dialog.NewPlaylistDialog;
import com.belnefen.media.MediaBuilder;
import com.belnefen.model.MediaModel;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaScanUtil;
import com.belnefen.utils.MediaUtils;
import com.belnefen.utils.Playlist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ListFragment with one header row (parent link, shuffle button) above the file rows; it is both
 * the Handler callback for its two handlers and the click listener for the header views.
 */
public class FolderFragment extends ListFragment implements Handler.Callback, View.OnClickListener {
	
	
	/**
	 * Static factory; the fragment keeps no arguments, so a plain constructor call is enough.
	 */
	public static FolderFragment newInstance()
	{
		return new FolderFragment();
	}
	/**
	 * Must be implemented by the hosting activity; it receives a MediaBuilder that describes which
	 * songs to open in the player screen.
	 */
	public interface OnFolderSelectedListener {
		public void onFolderItemSelected(MediaBuilder builder);
	}

	/**
	 * Message codes handled in handleMessage; query, confirm-song, create-folder, rename and
	 * song-folder query are sent to the background mHandler, while commit, progress, success and
	 * fail are sent to mUiHandler.
	 */
	private static final int MSG_QUERY_PROCESS = 0x1;
	private static final int MSG_COMMIT_PROCESS = 0x2;
	private static final int MSG_CONFIRM_SONG_PROCESS = 0x3;
	private static final int MSG_HEADER_UI_PROCESS = 0x4;
	private static final int MSG_CREATE_FOLDER_PROCESS = 0x5;
	private static final int MSG_RENAME_PROCESS = 0x6;
	private static final int MSG_PROGRESS_BAR_PROCESS = 0x7;
	private static final int MSG_SUCCESS_PROCESS = 0x8;
	private static final int MSG_FAIL_PROCESS = 0x9;
	private static final int MSG_REFRESH_FOLDER = 0xA;
	private static final int MSG_QUERY_FOR_SONG_PROCESS = 0xB;

	/**
	 * Tell showPlaylistDialog whether its param is a list of file paths or a single folder path;
	 * they are compared only there, never against the message codes.
	 */
	private static final int PLAYLIST_FOR_FILE = 0xA;
	private static final int PLAYLIST_FOR_FOLDER = 0xB;
	
	OnFolderSelectedListener mCallback;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement
		// OnFolderSelectedListener, so the failure shows at attach time rather than at the first
		// click.
		mCallback = (OnFolderSelectedListener) activity;
	}
	/**
	 * mHandler is bound to the HandlerThread looper made in onCreate; mUiHandler takes the looper
	 * of the thread that constructs the fragment, so view work posted to it stays on that thread.
	 */
	private Handler mHandler;
	private final Handler mUiHandler = new Handler(this);
	/**
	 * Kept so that a second onCreateView returns the same inflated view instead of a new one.
	 */
	private View mView = null;
	private FolderBaseAdapter mFileAdapter;

	/**
	 * Maps a folder path, with a trailing slash, to whether songs lie directly inside it; it is
	 * concurrent because the paste worker and the background handler both write to it.
	 */
	private Map<String, Boolean> mMusicConfirmCache;

	/**
	 * Set by renameFile before the dialog opens and read when MSG_RENAME_PROCESS arrives, so only
	 * one rename can be pending at a time.
	 */
	private File mRenameFile;
	private View mHeaderView = null;
	private File mScanFile;
	/**
	 * Null means the copy/paste item copies on its next press; non-null means it pastes these
	 * files. It is cleared once a paste reaches 100.
	 */
	private ArrayList<File> mCopyFileList = null;

	/**
	 * Result of the last MSG_CONFIRM_SONG_PROCESS, i.e. whether the folder shown in all-folder
	 * mode holds songs; play and add-to-playlist of files check it.
	 */
	private boolean mCurrentFolderCanPlay = false;
	
	/**
	 * False starts the fragment in song-folder mode; it changes only through
	 * setOptionMenuVisibility.
	 */
	private boolean mIsAllFolder = false;

	private Menu mOptionMenu;

	private ProgressDialog mProgressDialog;

	private PlaybackService mPlaybackservice;

	/**
	 * Navigation history for song-folder mode; a fresh stack holds one null entry, which stands
	 * for the top-level list of song folders.
	 */
	private Stack<File> mSongFolderStack;

	/**
	 * List position per folder path, stored when a subfolder is opened and restored by
	 * MSG_COMMIT_PROCESS when that folder is listed again.
	 */
	private HashMap<String, Integer> mHistForPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lowest thread priority keeps folder queries behind UI work.
		HandlerThread thread = new HandlerThread(this.getClass().getName(), Process.THREAD_PRIORITY_LOWEST);

		// The thread must be started before getLooper, or getLooper would have no looper to
		// return.
		thread.start();
		mMusicConfirmCache = new ConcurrentHashMap<String, Boolean>();
		// Seeds the cache so that a null folder, which checkIsMusic maps to "/", needs no
		// MediaStore query.
		mMusicConfirmCache.put("/", false);
		mHandler = new Handler(thread.getLooper(), this);

		setHasOptionsMenu(true);
		mHistForPosition = new HashMap<String, Integer>();
		mPlaybackservice = PlaybackService.get(getActivity());
		
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the HandlerThread, and any query still queued is dropped.
		mHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle(getString(R.string.folders));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.folder_menu, menu);
		mOptionMenu = menu;
		// In song-folder mode the create, rename, copy/paste and delete items are hidden.
		if(!mIsAllFolder)
		{
			setOptionMenuVisibility(false);
		}
		// The title names the mode the item will switch to, not the current one; the folder_type
		// case reads it back to tell which way to switch.
		mOptionMenu.findItem(R.id.folder_type).setTitle(
				mIsAllFolder ? getString(R.string.song_folder) : getString(R.string.all_folder));
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog confirmDialog;
		switch (item.getItemId()) {
		case R.id.folder_create_folder:
			NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(), null, 0L);
			// The dismiss message targets mHandler, so the folder is made on the background thread
			// in the MSG_CREATE_FOLDER_PROCESS case.
			dialog.setDismissMessage(mHandler.obtainMessage(MSG_CREATE_FOLDER_PROCESS, dialog));
			dialog.show();
			break;
		case R.id.folder_rename:
			renameFile();
			break;
		case R.id.folder_copypaste:
			// The same item copies while nothing is held and pastes, after confirmation, once
			// mCopyFileList is set.
			if (mCopyFileList == null) {
				copyFile();
			} else{
				confirmDialog = getConfirmDialog(getString(R.string.paste_confirm));
				confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.yes),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						pasteFile();
					}

				});

				confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.no),new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {}
				});
				confirmDialog.show();
			}
			break;

		case R.id.folder_delete:
			confirmDialog = getConfirmDialog(getString(R.string.delete_confirm));
			confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.yes),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					deleteCheckedFile();
				}
			});

			confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.no),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {}
			});
			confirmDialog.show();
			break;
		case R.id.folder_play:
			folderSongPlay();
			break;
		case R.id.folder_add_playlist:
			addToPlayList();
			break;
			
		case R.id.folder_edit_tag:
			editTag();
			break;
			
		case R.id.folder_type:
			String allFolder = getString(R.string.all_folder);
			String songFolder = getString(R.string.song_folder);
			// A title equal to all_folder means the fragment is in song-folder mode and switches
			// to the whole file tree, starting at the adapter's root.
			if (item.getTitle().equals(allFolder)) 
			{
				 item.setTitle(songFolder);
				 setOptionMenuVisibility(true);
				 queryData(null);
			}else
			{ 
				File[] folderSongs = mPlaybackservice.getSongFolders();
				// The switch to song-folder mode is refused while the service is still searching
				// or has found no folders; title and mode stay as they were.
				if(!mPlaybackservice.getIsFinishSearchSongs())
				{
					showMessage(getString(R.string.song_folder_finding));
					return super.onOptionsItemSelected(item);
				}
				if (folderSongs == null || folderSongs.length <= 0 ) 
				{
					showMessage(getString(R.string.song_folder_err));
					return super.onOptionsItemSelected(item);
				} 
				item.setTitle(allFolder);
				setOptionMenuVisibility(false);
				queryDataForSongFolder(null,false);
			}
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The only writer of mIsAllFolder; mOptionMenu must already be set, so this can run only after
	 * onCreateOptionsMenu.
	 */
	private void setOptionMenuVisibility(boolean isShow) {
		mOptionMenu.findItem(R.id.folder_create_folder).setVisible(isShow);
		mOptionMenu.findItem(R.id.folder_rename).setVisible( isShow );
		mOptionMenu.findItem(R.id.folder_copypaste).setVisible(isShow);
		mOptionMenu.findItem(R.id.folder_delete).setVisible( isShow );
		mIsAllFolder = isShow;
	}

	private AlertDialog getConfirmDialog(String text) {

		AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
				.create();
		confirmDialog.setTitle(getString(R.string.confirmation));
		confirmDialog.setMessage(text);
		// Not cancelable, so the dialog closes only through one of its buttons.
		confirmDialog.setCancelable(false);

		return confirmDialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (mView == null) {
			mView = inflater.inflate(R.layout.folder_playlist_main, container,
					false);
		}
		return mView;
	}

	LinearLayout mHeaderLayout;

	TextView mParentView;
	ImageButton mShuffleBtn;
	View mFirstDivider;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs only the first time; later calls find the adapter in place and keep the list.
		// addHeaderView comes before setListAdapter, as older platform versions require.
		if (getListAdapter() == null) 
		{
			mHeaderView = LayoutInflater.from(getActivity()).inflate( R.layout.folder_playlist_header, null);
			mHeaderLayout = (LinearLayout) mHeaderView.findViewById(R.id.header_layout);
			mParentView = (TextView) mHeaderView.findViewById(R.id.tv_parent);
			mParentView.setOnClickListener(this);
			mShuffleBtn = (ImageButton) mHeaderView.findViewById(R.id.img_shuffle);
			mShuffleBtn.setOnClickListener(this);
			mFirstDivider = mHeaderView.findViewById(R.id.first_divider);
			
			getListView().addHeaderView(mHeaderView);
			mFileAdapter = new FolderBaseAdapter(getActivity());
			setListAdapter(mFileAdapter);
			if(mIsAllFolder)
			{
				queryData(null);
			}else
			{
				queryDataForSongFolder(null,false);
			}
		}
		// The selector is set on every call, not only on first setup.
		getListView().setSelector(getActivity().getResources().getDrawable(R.drawable.list_item_selector));
	}
	
	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {

		// the list has a header view, so list positions are shifted by one
		int fileItemPosition = position -1;
		if (fileItemPosition < 0)
			return;
		File file = mFileAdapter.getSelectedFile(fileItemPosition);
		// A non-folder row is played only if MediaStore lists its exact path as music; otherwise a
		// toast reports no media.
		if (file == null || !file.isDirectory()) 
		{
				String filePath = getFilePath(file);
				MediaModel mediaModel = MediaUtils.getMediaModel(
						MediaConstants.TYPE_FOLDER, MediaConstants.INVALID_STRING_DATA,
						MediaConstants.INVALID_LONG_DATA, MediaConstants.INVALID_STRING_DATA);
				// Matches rows flagged as music, with a non-empty _data, whose path equals the
				// clicked file's canonical path.
				String condition = "is_music AND length(_data) AND _data = ?";
				Cursor cursor = getActivity()
						.getContentResolver()
						.query(mediaModel.uri, mediaModel.projection,
								condition,
								new String[] { filePath },
								mediaModel.sortOrder);
				if (cursor != null && cursor.moveToFirst()) {

					mCallback.onFolderItemSelected(new MediaBuilder.Builder()
							.exeScreen(MediaConstants.EXE_PLAYER_ACT)
							.type(MediaConstants.TYPE_FOLDER)
							.sKey("_data = ?")
							.conditionArgs(new String[] {MediaUtils.sanitizeMediaPath(filePath)}).build());
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
					showMessage(getString(R.string.no_media_err));
				}
		} else 
		{
			// In all-folder mode the clicked row's position is stored under the current folder's
			// path before descending, so returning to that folder restores the scroll.
			if (mIsAllFolder) 
			{
				mHistForPosition.put(
						getFilePath(mFileAdapter.getCurrentFile()), position);
				queryData(file);
			} else 
			{
				// Song-folder mode pushes the opened folder onto mSongFolderStack, since isBack is
				// false.
				queryDataForSongFolder(file,false);
			}
		}
	}
	/**
	 * Opens the tag editor only when exactly one checked entry is a file and no folders are
	 * checked.
	 */
	private void editTag() {

		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		ArrayList<File> folderList = new ArrayList<File>();
		ArrayList<String> fileList = new ArrayList<String>();

		if (cache == null || cache.isEmpty()) {
			showMessage(getString(R.string.song_folder_err));
			return;
		}

		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				File selFile = adapter.getSelectedFile(entry.getKey());
				if (selFile.isDirectory()) {
					folderList.add(selFile);
				} else {
					fileList.add(getFilePath(selFile));
				}
			}
		}
		
		if (folderList.size() != 0 || fileList.size() !=1) {
			showMessage(getString(R.string.tag_edit_check_err));
			return;
		}
		String fileName = fileList.get(0);
		// With no dot, lastIndexOf gives -1 and the whole name is taken as the extension;
		// "Track.MP3" gives "MP3", which passes the lower-case check.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1,fileName.length());
		
		if( ext.length() > 0 && ext.toLowerCase().equals("mp3"))
		{
			Intent intent = new Intent(getActivity(), TagEditActivity.class);
			intent.putExtra("key",fileName);
			startActivity(intent);
			
		}else
		{
			showMessage(getString(R.string.tag_edit_possible_err));
		}
	}
	/**
	 * Adds the checked entries to a playlist that the user picks; files and folders cannot be
	 * mixed, and only one folder is allowed at a time.
	 */
	private void addToPlayList() 
	{

		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		ArrayList<File> folderList = new ArrayList<File>();
		ArrayList<String> fileList = new ArrayList<String>();

		if (cache == null || cache.isEmpty()) {
			showMessage(getString(R.string.song_folder_err));
			return;
		}

		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				File selFile = adapter.getSelectedFile(entry.getKey());
				if (selFile.isDirectory()) {
					folderList.add(selFile);
				} else {
					fileList.add(getFilePath(selFile));
				}
			}
		}

		if (folderList.size() > 0 && fileList.size() > 0) {
			showMessage(getString(R.string.folder_file_only_err));
		} else if (folderList.size() == 0 && fileList.size() == 0) {
			showMessage(getString(R.string.check_empty_err));
		} else if (fileList.size() > 0) 
		{
			// File selections in all-folder mode need the current folder to hold songs, as found
			// by MSG_CONFIRM_SONG_PROCESS.
			if (mIsAllFolder && !mCurrentFolderCanPlay) 
			{
				showMessage(getString(R.string.no_media_err));
				return;
			}

			if (fileList.size() > MediaConstants.MAX_FILE_SONG) {
				showMessage(String.format(getString(R.string.file_max_err),MediaConstants.MAX_FILE_SONG));
				return;
			}

			showPlaylistDialog(PLAYLIST_FOR_FILE, fileList);

		} else if (folderList.size() == 1) 
		{
			// A folder counts only if songs lie directly inside it; songs only in its subfolders
			// do not qualify.
			if (!checkIsMusic(folderList.get(0))) 
			{
				showMessage(getString(R.string.no_media_err));
				return;
			}

			showPlaylistDialog(PLAYLIST_FOR_FOLDER,
					getFilePath(folderList.get(0)));

		} else {
			showMessage(getString(R.string.check_single_err));
		}

	}
	/**
	 * Lists the playlists in MediaStore; a row's view tag holds the playlist id as a Long, and
	 * type decides how param is cast when a row is picked.
	 */
	private void showPlaylistDialog(final int type, final Object param) 
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.playlist_dialog);

		dialog.setTitle(getActivity().getResources().getString(
				R.string.playlists));
		final MediaModel model = MediaUtils.getMediaModel(
				MediaConstants.TYPE_PLAYLIST, MediaConstants.INVALID_STRING_DATA,
				MediaConstants.INVALID_LONG_DATA, MediaConstants.INVALID_STRING_DATA);

		Cursor cursor = getActivity().getContentResolver().query(model.uri,
				model.projection, model.condition.toString(),
				model.conditionArgs, model.sortOrder);
		ListView listView = (ListView) dialog.findViewById(R.id.playlist_dialog);
		listView.setAdapter( new PlaylistDialogAdapter(getActivity(), cursor, false));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> adapterView, View view, int pos,long l_pos) 
			{
				dialog.dismiss();
				if(type == PLAYLIST_FOR_FILE)
				{
					Playlist.fileToPlayList(getActivity()
							.getContentResolver(), (Long) view.getTag(),
							(ArrayList<String>) param);
				}else
				{
					Playlist.folderToPlayList(getActivity().getContentResolver(),
							(Long) view.getTag(), (String) param);
				}
				showMessage(getString(R.string.add_playlist_complete));
				
			}
		});
		// The helper ties the cursor's close to the dialog's dismissal, so the cursor stays open
		// while the list is shown.
		PlaylistDialogAdapter.closeCursorOnDismiss(dialog, cursor);
		dialog.show();
	}
	/**
	 * Same selection rules as addToPlayList, but the result is a MediaBuilder handed to the
	 * activity to start playback.
	 */
	private void folderSongPlay() {

		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		ArrayList<File> folderList = new ArrayList<File>();
		ArrayList<String> fileList = new ArrayList<String>();

		if (cache == null || cache.isEmpty()) {
			showMessage(getString(R.string.song_folder_err));
			return;
		}

		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				File selFile = adapter.getSelectedFile(entry.getKey());
				if (selFile.isDirectory()) {
					folderList.add(selFile);
				} else {
					fileList.add(MediaUtils.sanitizeMediaPath(getFilePath(selFile)));
				}
			}
		}

		if (folderList.size() > 0 && fileList.size() > 0) {
			showMessage(getString(R.string.folder_file_only_err));
		} else if (folderList.size() == 0 && fileList.size() == 0) 
		{
			showMessage(getString(R.string.check_empty_err));
		} else if (fileList.size() > 0) {
			if (mIsAllFolder && !mCurrentFolderCanPlay) 
			{
				showMessage(getString(R.string.no_media_err));
				return;
			}

			if (fileList.size() > MediaConstants.MAX_FILE_SONG ) {
				showMessage(String.format(getString(R.string.file_max_err),MediaConstants.MAX_FILE_SONG));
				return;
			}

			// Builds one placeholder per file; for three files the key is "_data IN (?,?,?)", with
			// conditionArgs in the same order.
			StringBuilder sb = new StringBuilder();
			sb.append("_data");
			sb.append(" IN (");
			for (int i = 0; i < fileList.size(); i++) {
				sb.append("?");
				if (i != fileList.size() - 1)
					sb.append(",");

			}
			sb.append(")");
			String[] conditionArgs = fileList.toArray(new String[fileList
					.size()]); 
			// Checked first so that the player is never opened with a condition that matches no
			// rows.
			if (checkSelectedSong(sb.toString(), conditionArgs)) {
				mCallback.onFolderItemSelected(new MediaBuilder.Builder()
						.exeScreen(MediaConstants.EXE_PLAYER_ACT)
						.type(MediaConstants.TYPE_FOLDER).sKey(sb.toString())
						.title(getString(R.string.folders))
						.conditionArgs(conditionArgs).build());
			} else {
				showMessage(getString(R.string.no_media_err));
			}
		} else if (folderList.size() == 1) {
			if (!checkIsMusic(folderList.get(0))) {
				showMessage(getString(R.string.no_media_err));
				return;
			}
		
			// quotes in the folder path are doubled so they stay inside the SQL literal
			String condition = "_data" + " LIKE '"
			+MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(getFilePath(folderList.get(0)))).replace("'", "''")+"%'";
			
			if (checkSelectedSong(condition, null)) 
			{
				mCallback.onFolderItemSelected(new MediaBuilder.Builder()
						.exeScreen(MediaConstants.EXE_PLAYER_ACT)
						.type(MediaConstants.TYPE_FOLDER).sKey(condition)
						.title(getString(R.string.folders)).build());
			} else {
				showMessage(getString(R.string.no_media_err));
			}
		} else {
			showMessage(getString(R.string.check_single_err));
		}

	}
	/**
	 * True only if the condition matches at least one row; any exception from the query counts as
	 * no match.
	 */
	private boolean checkSelectedSong(String condition, String[] args) {
		try {
			MediaModel mediaModel = MediaUtils.getMediaModel(MediaConstants.TYPE_FOLDER,
					MediaConstants.INVALID_STRING_DATA, MediaConstants.INVALID_LONG_DATA,
					condition, args);

			Cursor cursor = getActivity().getContentResolver().query(
					mediaModel.uri, mediaModel.projection,
					mediaModel.condition.toString(), mediaModel.conditionArgs,
					mediaModel.sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.close();
				return true;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {

		}
		return false;
	}
	/**
	 * Records the checked files and folders for a later paste; no bytes are copied here. Two
	 * folders and three files give a toast built from the counts 2 and 3.
	 */
	private void copyFile() {
		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		ArrayList<File> fileArr = new ArrayList<File>();
		File selFile;
		int folderCount = 0;
		int fileCount = 0;
		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				selFile = adapter.getSelectedFile(entry.getKey());
				if (selFile.isDirectory())
					folderCount++;
				else
					fileCount++;

				fileArr.add(selFile);
			}
		}

		if (fileArr.size() > 0) {
			showMessage(String.format(getString(R.string.copy_suc),
					folderCount, fileCount));
		} else {
			showMessage(getString(R.string.check_empty_err));
		}

		// An empty selection leaves mCopyFileList null, so the next press of the item copies again
		// instead of pasting.
		mCopyFileList = fileArr.size() > 0 ? fileArr : null;

	}
	/**
	 * Canonical paths resolve ".." and links, so paths built from different File objects compare
	 * equal; on IOException the absolute path is used.
	 */
	private String getFilePath(File file) {
		String filePath;
		try
        {
			filePath = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            filePath = file.getAbsolutePath();
        }
		return filePath;
	}
	private void pasteFile() {
			// The dialog runs from 0 to 100; the worker thread only posts values, and
			// MSG_PROGRESS_BAR_PROCESS sets them on the dialog.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.pasting));
			mProgressDialog.setTitle(getString(R.string.please_wait));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMax(100);
			mProgressDialog.show();
			

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try 
					{
						File file = mFileAdapter.getCurrentFile();
						String path = getFilePath(file);
						if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
							path = path + '/';
						}
						// Integer division: three items give 33 per step, so the bar shows 33 and
						// 66, and the last item is forced to 100. With more than 100 items the
						// step is 0 and the bar stays at 0 until the end.
						int progressPer = 100 / mCopyFileList.size();
						// Items that could not be pasted; the 100 message carries the count.
						int failCount = 0;
						for (int i = 0; i < mCopyFileList.size(); i++) {
							File selFile = mCopyFileList.get(i);
							try 
							{
								// An item pasted onto itself would be truncated, and a folder pasted
								// inside itself would be copied into its own copy without end.
								if ((path + selFile.getName() + '/').startsWith(getFilePath(selFile) + '/')) {
									failCount++;
								} else if (selFile.isDirectory()) {
									copyAndPasteDirectory(selFile, new File(path + selFile.getName()));
								} else {
									copyAndPasteFile(selFile, new File(path + selFile.getName()));
								}
								int currentProgress = mProgressDialog.getProgress();
								if(i == mCopyFileList.size() -1)
								{
									currentProgress = 100;
								}else
								{
									currentProgress += progressPer;
								}
								mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PROGRESS_BAR_PROCESS,currentProgress,failCount));
								
							} catch (IOException e) {
								// A failed last item still posts 100, so the dialog is dismissed
								// and the fail count is shown.
								failCount++;
								if (i == mCopyFileList.size() - 1)
									mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_PROGRESS_BAR_PROCESS,100,failCount));
							}
						}
						// The scan covers the target folder once, after every item has been
						// handled.
						MediaScan(file);
						// The paste target is cached as holding songs, as mCurrentFolderCanPlay says, so a
						// check that runs before the scan has ended keeps no stale answer.
						mMusicConfirmCache.put(MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(getFilePath(file))), true);
						mCurrentFolderCanPlay = true;
					} catch (Exception e) {

					}
				}
			}).start();

	}
	/**
	 * Recurses into folders, making each target folder if it is missing; files are copied in
	 * 1024-byte chunks, and an existing target file is overwritten because FileOutputStream
	 * truncates it.
	 */
	private void copyAndPasteDirectory(File sourceLocation, File targetLocation)
			throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				targetLocation.mkdir();
			}
			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyAndPasteDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

		}

	}
	/**
	 * Same chunked copy as the file branch of copyAndPasteDirectory, used for single checked
	 * files.
	 */
	public void copyAndPasteFile(File sourceFile, File targetFile)
			throws IOException {
		InputStream in = new FileInputStream(sourceFile);
		OutputStream out = new FileOutputStream(targetFile);

		// Copy the bits from instream to outstream
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}
	/**
	 * Stops counting at the second checked entry, since two are already enough to refuse.
	 */
	private void renameFile() {
		int checkCount = 0;
		File file = null;
		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				checkCount++;
				file = adapter.getSelectedFile(entry.getKey());

				if (checkCount > 1) {
					break;
				}
			}
		}
		if (checkCount == 0) {
			showMessage(getString(R.string.check_empty_err));

		} else if (checkCount > 1) {
			showMessage(getString(R.string.check_single_err));

		} else {
			String fileName = file.getName();
			// Only a file's extension is dropped from the prefilled name: "song.mp3" gives "song",
			// while ".nomedia" keeps its whole name because its dot is at index 0.
			if (!file.isDirectory() && fileName.lastIndexOf(".") > 0) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
			mRenameFile = file;
			NewPlaylistDialog dialog = new NewPlaylistDialog(getActivity(),
					fileName, 0L);
			// The dismiss message targets mHandler, so the rename runs on the background thread in
			// the MSG_RENAME_PROCESS case.
			dialog.setDismissMessage(mHandler.obtainMessage(
					MSG_RENAME_PROCESS, dialog));
			dialog.show();
		}
	}
	/**
	 * File.delete removes only files and empty folders, so only the entries it actually removed
	 * are counted and cleared from MediaStore.
	 */
	private void deleteCheckedFile() {
		int folderCount = 0;
		int fileCount = 0;
		File file = null;
		FolderBaseAdapter adapter = mFileAdapter;
		HashMap<Integer, Boolean> cache = adapter.getCheckedCache();
		for (Map.Entry<Integer, Boolean> entry : cache.entrySet()) {
			if (entry.getValue()) {
				file = adapter.getSelectedFile(entry.getKey());
				boolean isFolder = file.isDirectory();
				if (file.delete()) {
					if(isFolder)
						folderCount++;
					else
						fileCount++;
				
					// The entry is gone by now, so isDirectory is false and MediaDelete removes
					// the single row whose path equals this path.
					MediaDelete(file);
				}
			}
		}

		showMessage(String.format(getString(R.string.delete_suc), folderCount,
				fileCount));
		if (folderCount > 0 || fileCount > 0) {
			currentRefresh();
		}

	}
	/**
	 * Re-lists the current folder through queryData.
	 */
	private void currentRefresh() {
		queryData(mFileAdapter.getCurrentFile());
	}
	private void queryData(File folder) 
	{
		// Dropping queued query and confirm messages means fast navigation lists only the latest
		// folder.
		mHandler.removeMessages(MSG_QUERY_PROCESS);
		mHandler.removeMessages(MSG_CONFIRM_SONG_PROCESS);

		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_PROCESS, folder));
		mHandler.sendMessage(mHandler.obtainMessage(MSG_CONFIRM_SONG_PROCESS,folder));

		if (folder == null|| folder.getPath().equals(mFileAdapter.getRootFile().getPath())) 
		{
			// The parent link is hidden at the adapter's root and for a null folder, which also
			// lists the root.
			mParentView.setVisibility(View.GONE);
		} else
		{
			mParentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * A null folder restarts the history as a stack holding only null; isBack true means the
	 * caller popped the stack already, so the folder is not pushed again.
	 */
	private void queryDataForSongFolder(File folder, boolean isBack) {
		
		mHandler.removeMessages(MSG_QUERY_FOR_SONG_PROCESS);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_FOR_SONG_PROCESS, folder));
		if (folder == null) 
		{
			mParentView.setVisibility(View.GONE);
			mSongFolderStack = new Stack<File>();
			mSongFolderStack.push(null);
		} else 
		{
			mParentView.setVisibility(View.VISIBLE);
			if(!isBack)
				mSongFolderStack.push(folder);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the background thread for messages sent through mHandler and on the constructing
		// thread for those sent through mUiHandler; each case relies on that split.
		switch (msg.what) {

		case MSG_QUERY_PROCESS:
			// The listing is built on the background thread and committed to the adapter only on
			// the thread that owns the views.
			File[] files = mFileAdapter.query(msg.obj);
			mUiHandler
					.sendMessage(mUiHandler.obtainMessage(MSG_COMMIT_PROCESS, files));
			break;
		case MSG_COMMIT_PROCESS:
			mFileAdapter.commitQuery(msg.obj);
			// The scroll is restored only in all-folder mode, where mHistForPosition is filled.
			if(mIsAllFolder)
			{
				String curFilePath = getFilePath(mFileAdapter.getCurrentFile());
				
				if(mHistForPosition.containsKey(curFilePath))
				{
					getListView().setSelection(mHistForPosition.get(curFilePath));
				}
			}
			break;
		case MSG_CONFIRM_SONG_PROCESS:
			mCurrentFolderCanPlay = checkIsMusic(msg.obj);
			break;
		case MSG_HEADER_UI_PROCESS:
			boolean isExistMusic = (Boolean) msg.obj;
			if (isExistMusic) 
			{
				mHeaderLayout.setVisibility(View.VISIBLE);
				mFirstDivider.setVisibility(View.VISIBLE);
			} else {
				mHeaderLayout.setVisibility(View.GONE);
				mFirstDivider.setVisibility(View.GONE);

			}
			break;
		case MSG_CREATE_FOLDER_PROCESS:
			NewPlaylistDialog dialog = (NewPlaylistDialog) msg.obj;
			boolean isSuccess = false;
			if (dialog.isAccepted()) 
			{
				String name = dialog.getText();
				String path = mFileAdapter.getCurrentFilePath();
				if (path != null) 
				{
					// A trailing slash is added so that "/m" plus "New" gives "/m/New"; an
					// existing folder of that name counts as a failure.
					if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
						path = path + '/';
					}
					
					File folder = new File(path + name);
					if (!folder.exists()) 
					{
						isSuccess = folder.mkdir();
					}
				}
				if (isSuccess) 
				{
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_SUCCESS_PROCESS,
							getString(R.string.make_folder_suc)));
				} else {
					mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FAIL_PROCESS,
							getString(R.string.make_folder_err)));
				}
			}
			break;
		case MSG_RENAME_PROCESS:

			NewPlaylistDialog renameDialog = (NewPlaylistDialog) msg.obj;

			if (renameDialog.isAccepted()) 
			{
				String newFileName = renameDialog.getText();
				if (newFileName == null || newFileName.trim().length() <= 0) 
				{
					showMessage(getString(R.string.rename_empty_err));

				} else 
				{
					String reName;
					newFileName = newFileName.trim();
					File file = mRenameFile;
					String filePath = getFilePath(file);
					if (file.isDirectory()) 
					{
						String fileName = file.getName();
						// The new path keeps everything before the old name; a file also keeps its
						// old extension, so "/m/old.mp3" renamed to "new" gives "/m/new.mp3".
						reName = filePath.substring(0,filePath.lastIndexOf(fileName));
						reName += newFileName;
					} else 
					{
						String fileName = file.getName();
						String extName = fileName.substring(fileName.lastIndexOf(".") + 1,fileName.length());
						reName = filePath.substring(0,filePath.lastIndexOf(fileName));
						reName += newFileName + "." + extName;
					}

					File newFile = new File(reName);
					// A name that another file has is refused, as renameTo would replace that file;
					// a change of case alone is let through.
					if ((!newFile.exists() || newFile.getName().equalsIgnoreCase(file.getName())) && file.renameTo(newFile))
					{
						mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_SUCCESS_PROCESS,
								getString(R.string.rename_suc)));
						// The new path is scanned and the old path's MediaStore rows are removed,
						// so the library follows the rename. MediaDelete finds no folder at the old
						// path any more, so the rows of a renamed folder's songs go by their path.
						getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?",
								new String[] { MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(filePath)) + "%" });
						MediaScan(newFile);
						MediaDelete(file);
					} else 
					{
						mUiHandler.sendMessage(mUiHandler.obtainMessage(MSG_FAIL_PROCESS,
								getString(R.string.rename_fail)));

					}
				}
			}
			break;
		case MSG_PROGRESS_BAR_PROCESS:
			
			// arg1 carries the progress and arg2 the failure count; 100 marks the end of the
			// paste.
			mProgressDialog.setProgress(msg.arg1);
			if(msg.arg1 == 100)
			{
				mProgressDialog.dismiss();
				currentRefresh();
				showMessage(String.format(getString(msg.arg2 > 0 ? R.string.paste_fail : R.string.paste_complete), msg.arg2));
				// Clearing the list returns the copy/paste item to copy mode.
				mCopyFileList = null;
			}
			break;
		case MSG_SUCCESS_PROCESS:
			showMessage((String) msg.obj);
			currentRefresh();
			break;
		case MSG_FAIL_PROCESS:
			showMessage((String) msg.obj);

			break;
		case MSG_REFRESH_FOLDER:
			// Forces a fresh MediaStore check of the folder and replaces its cache entry.
			checkIsMusic(msg.obj,true);
			break;
			
		case	MSG_QUERY_FOR_SONG_PROCESS:
			File[] folderSongs = mPlaybackservice.getSongFolders();
			// With no song folders a toast is shown and no commit is posted, so the list keeps its
			// current rows.
			if ( folderSongs == null || folderSongs.length <= 0 ) {
				showMessage(getString(R.string.song_folder_err));
				break;
			} 
			File[] files2 = mFileAdapter.queryForSongFolders(msg.obj, folderSongs);
			mUiHandler
					.sendMessage(mUiHandler.obtainMessage(MSG_COMMIT_PROCESS, files2));
			break;
		}
		// Every message is reported as handled, including codes that no case matches.
		return true;
	}

	@Override
	public void onClick(View v) 
	{
		if(v == mParentView) 
		{
			if(mIsAllFolder)
			{
				queryData(mFileAdapter.getCurrentFile().getParentFile());
			}else
			{
				try
				{
					// From stack [null, A, B] with B shown, the pop gives B, which matches, so A
					// is popped and shown, leaving [null]; the next press pops null and shows the
					// top-level list.
					if(mSongFolderStack != null && mSongFolderStack.size() >= 0)
					{
						String curPath = getFilePath(mFileAdapter.getCurrentFile());
						File stackFile = mSongFolderStack.pop();
						String stkPath = stackFile == null ? null : getFilePath(stackFile);
						if(curPath != null && curPath.equals(stkPath))
						{
							stackFile = mSongFolderStack.pop();
						}
						queryDataForSongFolder(stackFile,true);
					}
				}catch (Exception e) 
				{

				}
			}
		}else if(v == mShuffleBtn)
		{
			// Shuffle plays the current folder, passing its path as the key.
			mCallback.onFolderItemSelected(new MediaBuilder.Builder()
			.exeScreen(MediaConstants.EXE_PLAYER_ACT)
			.type(MediaConstants.TYPE_FOLDER).sKey(mFileAdapter.getCurrentFilePath())
			.isShuffle(true)
			.build());
		}
	}
	/**
	 * Moves up one level and returns true, or returns false when already at the top, so a back
	 * action can fall through to the activity.
	 */
	public boolean callParentView() {
		boolean result = false;
		if(mIsAllFolder)
		{
			if(!mFileAdapter.getCurrentFile().getPath().equals(mFileAdapter.getRootFile().getPath()))
			{
				queryData(mFileAdapter.getCurrentFile().getParentFile());
				return true;
			}
		}else
		{
			try
			{
				// A size above 1 is required, so with only the null root entry left this returns
				// false.
				if(mSongFolderStack != null && mSongFolderStack.size() > 1)
				{
					String curPath = getFilePath(mFileAdapter.getCurrentFile());
					File stackFile = mSongFolderStack.pop();
					String stkPath = getFilePath(stackFile);
					if(curPath != null && curPath.equals(stkPath))
					{
						stackFile = mSongFolderStack.pop();
					}
					queryDataForSongFolder(stackFile,true);
					result = true;
				}
			}catch (Exception e) 
			{

			}
		}
		

		return result;
	}
	private boolean checkIsMusic(Object file) 
	{
		return checkIsMusic(file,false);
	}
	/**
	 * Uses the cache unless isForce is set; each fresh query result is stored under the same
	 * slash-ended path.
	 */
	private boolean checkIsMusic(Object file, boolean isForce) 
	{
		String currentPath = "/";
		if (file != null) {
			currentPath = getFilePath((File) file);
		}
		currentPath = MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(currentPath));
		boolean isExistMusic = false;
		if (isForce || !mMusicConfirmCache.containsKey(currentPath)) {
			MediaModel mediaModel = MediaUtils.getMediaModel(
					MediaConstants.TYPE_FOLDER, MediaConstants.INVALID_STRING_DATA,
					MediaConstants.INVALID_LONG_DATA, MediaConstants.INVALID_STRING_DATA);
			
			// The LIKE pattern takes every row under the folder; the loop then keeps only direct
			// children.
			String path = MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(currentPath))+"%";
			Cursor cursor = getActivity()
					.getContentResolver().query(mediaModel.uri, mediaModel.projection,
							"_data LIKE ?",
							new String[] { path },
							mediaModel.sortOrder);

			// only songs directly inside this folder count, not those in subfolders
			while (cursor.moveToNext()) {
				// Removing the folder prefix from "/m/a.mp3" leaves "a.mp3", which counts, while
				// "/m/sub/b.mp3" leaves "sub/b.mp3", whose slash puts it in a subfolder.
				String name = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.Media.DATA)).replace(
						currentPath, "");
				if (name.indexOf("/") < 0) {
					isExistMusic = true;
					break;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			mMusicConfirmCache.put(currentPath, isExistMusic);

		} else 
		{
			isExistMusic = mMusicConfirmCache.get(currentPath);
		}

		return isExistMusic;

	}
	private void showMessage(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hands the path to MediaScanUtil so that MediaStore picks up new or renamed files.
	 */
	private void MediaScan(File file) {
		MediaScanUtil.startScan(getActivity(), file);
	}

	/**
	 * Walks a folder that still exists down to its files and deletes each file's MediaStore row by
	 * exact path; errors from the delete are ignored.
	 */
	private void MediaDelete(File file) {
		if (file.isDirectory()) 
		{
			File[] children = file.listFiles();
			for (int i = 0; i < children.length; i++) {
				MediaDelete(children[i]);
			}
		} else {
			try 
			{
				String filePath = MediaUtils.sanitizeMediaPath(getFilePath(file));
				getActivity().getContentResolver().delete(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Audio.Media.DATA + "=?",
						new String[] { MediaUtils
								.sanitizeMediaPath(filePath) });
			} catch (Exception e) {

			}
		}
	}
}
