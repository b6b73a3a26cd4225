/*
 * Shows the subfolders and supported media files of one directory as list rows, each with a check
 * image the user can toggle. A caller first gets an array from query or queryForSongFolders, then
 * hands it to commitQuery, which stores it, resets every check state to false and redraws the
 * list. Row positions index both mFiles and mCheckedCache, and the click listeners and
 * getCheckedCache callers share that map. The root directory is fixed when the adapter is built:
 * external storage if it is mounted, otherwise "/".
 */
package com.belnefen.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnefen.audio.R;
import com.belnefen.utils.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class FolderBaseAdapter extends BaseAdapter {
	private Context mContext;

	private final LayoutInflater mInflater;
	/**
	 * Set by each query method; null while queryForSongFolders shows the caller's folder list, so
	 * getCurrentFilePath then returns null.
	 */
	private File mCurrentDir;
	/**
	 * The array last passed to commitQuery; null gives zero rows.
	 */
	private File[] mFiles; 
	private File mRootFile;

	// 체크박스 캐시
	private HashMap<Integer, Boolean> mCheckedCache;
	private final Drawable mFolderIcon;

	// 폴더와 지원하는 미디어 파일들만 필터링함. (숨김파일, .lrc 제외)
	private final FileFilter mFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			// Rejects names that start with '.', except ".nomedia" in any case, and names with
			// ".lrc" after the first character ("song.lrc" has index 4, so it is rejected).
			// Directories always pass; files pass only if MediaUtils accepts the extension.
			final String filename = file.getName();
			if ((filename.charAt(0) == '.' && 
					!filename.toLowerCase().equals(".nomedia")) || filename.toLowerCase().indexOf(".lrc") > 0) { 
				return false;
			}
			return file.isFile() ? MediaUtils.checkFileExtension(filename) : true;
		}
	};

	// 파일명 정렬을 위한 Comparator
	// 디렉토리 순이후에 파일들 정렬
	private final Comparator<File> mFileComparator = new Comparator<File>() {
		@Override
		public int compare(File object1, File object2) {
			final boolean isDir1 = object1.isDirectory();
			final boolean isDir2 = object2.isDirectory();
			// Directories sort before files, and entries of the same kind sort by name ignoring
			// case: a folder "b" against a file "A" gives -1, so the folder comes first.
			if (isDir2 == isDir1) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			} else if (isDir2) {
				return 1;
			}
			return -1;
		}
	};

	private static class ViewHolder {
		public int id;
		public TextView text;
		public ImageView chkImg;
	}

	// Constructor
	public FolderBaseAdapter(Context context) {		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFolderIcon = context.getResources().getDrawable(R.drawable.icon_folder);
		// Must run in the constructor so that query(null) already has a root to list.
		setRootFolder();
	}

	/**
	 * 파일 전체를 체크 해제 상태로 CheckBox Cache 초기화함.
	 * @param file
	 */
	private void setPlaylistAllDataToCache(File[] file) {
		// A fresh map on every commit, with keys 0..n-1 all false; a null array leaves it empty.
		mCheckedCache = new HashMap<Integer, Boolean>();
		if ( file!= null){
			for (int i = 0; i < file.length; i++) {
				mCheckedCache.put(i, false);
			}
		}
	}

	/**
	 * 파일목록 쿼리.
	 */
	public File[] query(Object selFile) {
		mCurrentDir = selFile == null ? mRootFile : (File) selFile;

		// listFiles returns null when the path is not a readable directory; that null goes back to
		// the caller, and commitQuery turns it into an empty list.
		final File[] files = mCurrentDir.listFiles(mFileFilter);
		if (files != null) {
			Arrays.sort(files, mFileComparator);
		}			
		return files;
	}

	/**
	 * 선택된 폴더가 없으면 곡 폴더 목록, 있으면 그 폴더의 파일 목록.
	 */
	public File[] queryForSongFolders(Object selDir, File[] songFolders){
		ArrayList<File> rtFileList = new ArrayList<File>();

		// With no selection, the rows are the given song folders. With a selection, the rows are
		// only the plain files in it, in listFiles order and unsorted. Either way the result is a
		// non-null array, possibly empty.
		if (selDir == null){
			mCurrentDir = null;

			for(File curFolder : songFolders)
				rtFileList.add(curFolder);
		}
		else{
			mCurrentDir = (File)selDir;
			File[] files = mCurrentDir.listFiles(mFileFilter);

			if (files != null){
				for(int i = 0; i < files.length; i++){
					File curFile = files[i];
					if (!curFile.isDirectory()){
						rtFileList.add(curFile);
					}
				}
			}
		}
		return rtFileList.toArray(new File[rtFileList.size()]);
	}

	private void setRootFolder(){
		String storagestate = Environment.getExternalStorageState();

		// These strings are the values of Environment.MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY.
		if("mounted".equals(storagestate) || "mounted_ro".equals(storagestate)){
			mRootFile = Environment.getExternalStorageDirectory();
		} else {
			mRootFile = new File("/");
		}		
	}
	public File getRootFile() { return mRootFile; } 
	public String getCurrentFilePath() { return getFilePath(mCurrentDir); }

	private String getFilePath(File file) { 
		String filePath = null;
		try { 
			// The canonical path resolves "." and ".." and links; if that throws IOException, the
			// absolute path is used instead.
			filePath = file == null? null : file.getCanonicalPath(); 
		} catch (IOException e) { 
			filePath = file.getAbsolutePath(); 
		} 

		return filePath; 
	}

	/**
	 * Returns the live map. commitQuery replaces it, so a reference held from before a commit no
	 * longer follows the list.
	 */
	public HashMap<Integer, Boolean> getCheckedCache() { return mCheckedCache; }

	/**
	 * 화면 새로갱신. UI스레드.
	 */
	public void commitQuery(Object data) {		
		mFiles = (File[])data;		
		setPlaylistAllDataToCache(mFiles);
		notifyDataSetChanged();
	}

	/**
	 * 선택된놈의 페스정보 가져온다.
	 * @param position
	 */
	public File getSelectedFile(int position){
		return mFiles == null ? null : mFiles[position];
	}

	public File getCurrentFile(){
		return mCurrentDir;
	}

	@Override
	public int getCount() {
		return mFiles == null? 0:mFiles.length;
	}

	@Override
	public Object getItem(int position){
		return mFiles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if(v == null) {
			v = mInflater.inflate(R.layout.folder_playlist_item, null);
			holder = new ViewHolder();
			holder.text = (TextView)v.findViewById(R.id.tv_main_text);
			holder.chkImg = (ImageView)v.findViewById(R.id.iv_check);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}

		final File curFile = mFiles[pos];
		final boolean isDirectory = curFile.isDirectory();
		holder.id = pos;				
		holder.text.setText(curFile.getName());
		holder.text.setCompoundDrawablesWithIntrinsicBounds(isDirectory ? mFolderIcon: null, null, null, null);
		// The position is written to the tag on every bind, so a recycled row's listener toggles
		// the row it shows now.
		holder.chkImg.setTag(pos); 
		holder.chkImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView target = (ImageView)v;
				int pos = (Integer)target.getTag();	
				boolean isCheck = mCheckedCache.get(pos) ? false:true;
				mCheckedCache.put(pos, isCheck);
				setCheckBox(target, isCheck);

			}
		});

		// Redrawn from the cache because a recycled row would otherwise keep the check image of
		// its previous row.
		setCheckBox(holder.chkImg, mCheckedCache.get(pos));

		return v;
	}

	private void setCheckBox(ImageView chkImg, boolean isCheck) {
		if (isCheck) {
			chkImg.setImageResource(R.drawable.icon_list_check_on);
		} else {
			chkImg.setImageResource(R.drawable.icon_list_check_off);
		}
	}
}
