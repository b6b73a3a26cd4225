/*
 * Holds one track's metadata, filled by populate from a cursor, and returns its artwork: ordinary
 * ids are looked up in the MediaUtils cover caches, while the demo id loads a bundled asset once
 * per instance and keeps it.
 */
package com.belnefen.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belnefen.utils.MediaUtils;

import java.io.IOException;
import java.io.InputStream;

public class Song {

	// The Demo page Song
	public static final long KEY_DEMO_ID = -99999;
	public long id;
	public String path;
	public String title;
	public String album;
	public String artist;
	public long albumId;
	public long artistId;
	public long duration;
	public int trackNumber;
	public int shuffleIndex;

	private Bitmap mDemoAlbumBitmap = null;

	public Song() {

	}

	/**
	 * Columns are read by position 0 to 8, so the query must list id, path, title, album, artist,
	 * album id, artist id, duration and track number in that order.
	 */
	public void populate(Cursor cursor) {
		id = cursor.getLong(0);
		path = cursor.getString(1);
		title = cursor.getString(2);
		album = cursor.getString(3);
		artist = cursor.getString(4);
		albumId = cursor.getLong(5);
		artistId = cursor.getLong(6);
		duration = cursor.getLong(7);
		trackNumber = cursor.getInt(8);
	}

	public Bitmap getCover(Context context) {
		if (this.id == KEY_DEMO_ID) {
			return this.getBitmap(context);
		} else {
			return MediaUtils.getCoverCache(context).get(this.id);
		}
	}

	public Bitmap getBigCover(Context context) {
		if (this.id == KEY_DEMO_ID) {
			return this.getBitmap(context);
		} else {
			return MediaUtils.getBigCoverCache(context).get(this.id);
		}
	}

	/**
	 * Loads the demo album artwork from assets and caches it.
	 */
	private Bitmap getBitmap(Context context) {
		// The asset is read only while no bitmap is held; an IOException skips caching, so the
		// next call tries the asset again.
		if (mDemoAlbumBitmap == null) {
			Bitmap bitmap = null;
			AssetManager assetManager = context.getAssets();
			InputStream istr;
			try {
				istr = assetManager.open("demoalbum.png");
				bitmap = BitmapFactory.decodeStream(istr);
				istr.close();
				mDemoAlbumBitmap = bitmap;
			} catch (IOException e) {
				return bitmap;
			}

		}
		return mDemoAlbumBitmap;
	}

}
