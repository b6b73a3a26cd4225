/*
 * Stands in for the phone's media provider (authority "media") on the Robolectric host: the audio
 * rows with their albums, artists and genres, the playlists and their members, album art, and the
 * media scanner's call("scan_file", path), which reads the file's ID3 tags and length with mp3agic.
 * Backed by SQLite; only the URIs, columns and writes that the app uses.
 */
package com.belnefen.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

	private static final String UNKNOWN = "<unknown>";

	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final int AUDIO_ART = 3;
	private static final int ALBUM_ART = 4;
	private static final int ALBUMS = 5;
	private static final int ARTISTS = 6;
	private static final int GENRES = 7;
	private static final int GENRE_MEMBERS = 8;
	private static final int PLAYLISTS = 9;
	private static final int PLAYLIST_ID = 10;
	private static final int PLAYLIST_MEMBERS = 11;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", AUDIO);
		MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
		MATCHER.addURI("media", "external/audio/media/#/albumart", AUDIO_ART);
		MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/artists", ARTISTS);
		MATCHER.addURI("media", "external/audio/genres", GENRES);
		MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#", PLAYLIST_ID);
		MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
	}

	/** The audio columns that the member views carry beside their own. */
	private static final String AUDIO_COLUMNS = "a._data AS _data, a.title AS title, a.title_key AS title_key,"
			+ " a.artist AS artist, a.artist_id AS artist_id, a.artist_key AS artist_key, a.album AS album,"
			+ " a.album_id AS album_id, a.album_key AS album_key, a.composer AS composer, a.year AS year,"
			+ " a.track AS track, a.duration AS duration, a.is_music AS is_music, a.mime_type AS mime_type,"
			+ " a.genre_id AS genre_id";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "media-store.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
				db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
						+ " title TEXT, title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT,"
						+ " album TEXT, album_id INTEGER, album_key TEXT, composer TEXT, year INTEGER,"
						+ " track INTEGER, duration INTEGER, is_music INTEGER, mime_type TEXT, genre_id INTEGER)");
				db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
				// albums and artists are those of the music rows; one row of each group gives the
				// album's artist
				db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album, album_key, artist,"
						+ " artist_id, artist_key, COUNT(*) AS numsongs, MIN(year) AS minyear,"
						+ " MAX(year) AS maxyear, NULL AS album_art FROM audio WHERE is_music GROUP BY album_id");
				db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key,"
						+ " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
						+ " FROM audio WHERE is_music GROUP BY artist_id");
				db.execSQL("CREATE VIEW genre_info AS SELECT _id, name FROM genres"
						+ " WHERE _id IN (SELECT genre_id FROM audio)");
				db.execSQL("CREATE VIEW genre_members AS SELECT a._id AS _id, a._id AS audio_id, "
						+ AUDIO_COLUMNS + " FROM audio a");
				db.execSQL("CREATE VIEW playlist_member_info AS SELECT m._id AS _id, m.audio_id AS audio_id,"
						+ " m.playlist_id AS playlist_id, m.play_order AS play_order, " + AUDIO_COLUMNS
						+ " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table;
		String where = null;
		String[] args = null;
		String defaultSort;
		switch (MATCHER.match(uri)) {
			case AUDIO:
				table = "audio";
				defaultSort = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
				break;
			case AUDIO_ID:
				table = "audio";
				where = "_id=?";
				args = new String[] {uri.getLastPathSegment()};
				defaultSort = null;
				break;
			case ALBUMS:
				table = "album_info";
				defaultSort = MediaStore.Audio.Albums.DEFAULT_SORT_ORDER;
				break;
			case ARTISTS:
				table = "artist_info";
				defaultSort = MediaStore.Audio.Artists.DEFAULT_SORT_ORDER;
				break;
			case GENRES:
				table = "genre_info";
				defaultSort = MediaStore.Audio.Genres.DEFAULT_SORT_ORDER;
				break;
			case GENRE_MEMBERS:
				table = "genre_members";
				where = "genre_id=?";
				args = new String[] {uri.getPathSegments().get(3)};
				defaultSort = MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER;
				break;
			case PLAYLISTS:
				table = "playlists";
				defaultSort = MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER;
				break;
			case PLAYLIST_ID:
				table = "playlists";
				where = "_id=?";
				args = new String[] {uri.getLastPathSegment()};
				defaultSort = null;
				break;
			case PLAYLIST_MEMBERS:
				table = "playlist_member_info";
				where = "playlist_id=?";
				args = new String[] {uri.getPathSegments().get(3)};
				defaultSort = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = mHelper.getReadableDatabase().query(table, projection, and(where, selection),
				concat(args, selectionArgs), null, null, sortOrder == null ? defaultSort : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues row = new ContentValues();
		Uri result;
		switch (MATCHER.match(uri)) {
			case PLAYLISTS:
				long now = System.currentTimeMillis() / 1000;
				row.put("name", values.getAsString(MediaStore.Audio.Playlists.NAME));
				row.put("date_added", now);
				row.put("date_modified", now);
				result = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						db.insert("playlists", null, row));
				break;
			case PLAYLIST_MEMBERS:
				// only the member's own columns are kept; the audio columns come from its audio row
				row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
				row.put("audio_id", values.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID));
				row.put("play_order", values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
				result = ContentUris.withAppendedId(uri, db.insert("playlist_members", null, row));
				break;
			default:
				// Only playlists and their members can be inserted here; the real media provider
				// also accepts new audio rows.
				throw new UnsupportedOperationException("Cannot insert into " + uri);
		}
		notifyChange(uri);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
			case AUDIO:
				count = db.update("audio", values, selection, selectionArgs);
				break;
			case AUDIO_ID:
				count = db.update("audio", values, and("_id=?", selection),
						concat(new String[] {uri.getLastPathSegment()}, selectionArgs));
				break;
			case PLAYLISTS:
				count = db.update("playlists", values, selection, selectionArgs);
				break;
			case PLAYLIST_ID:
				count = db.update("playlists", values, and("_id=?", selection),
						concat(new String[] {uri.getLastPathSegment()}, selectionArgs));
				break;
			case PLAYLIST_MEMBERS:
				count = db.update("playlist_members", values, and("playlist_id=?", selection),
						concat(new String[] {uri.getPathSegments().get(3)}, selectionArgs));
				break;
			default:
				throw new UnsupportedOperationException("Cannot update " + uri);
		}
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (MATCHER.match(uri)) {
			case AUDIO:
				count = db.delete("audio", selection, selectionArgs);
				break;
			case AUDIO_ID:
				count = db.delete("audio", and("_id=?", selection),
						concat(new String[] {uri.getLastPathSegment()}, selectionArgs));
				break;
			case PLAYLISTS:
				count = db.delete("playlists", selection, selectionArgs);
				break;
			case PLAYLIST_ID:
				count = db.delete("playlists", and("_id=?", selection),
						concat(new String[] {uri.getLastPathSegment()}, selectionArgs));
				break;
			case PLAYLIST_MEMBERS:
				count = db.delete("playlist_members", and("playlist_id=?", selection),
						concat(new String[] {uri.getPathSegments().get(3)}, selectionArgs));
				break;
			default:
				throw new UnsupportedOperationException("Cannot delete from " + uri);
		}
		// members of deleted songs and playlists go with them
		db.execSQL("DELETE FROM playlist_members WHERE audio_id NOT IN (SELECT _id FROM audio)"
				+ " OR playlist_id NOT IN (SELECT _id FROM playlists)");
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI here; the real media provider returns one for its
		// audio and playlist URIs.
		return null;
	}

	/** The media scanner: MediaStore.scanFile calls "scan_file" with the file's path. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		Bundle result = new Bundle();
		result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
		return result;
	}

	/** Adds or updates the file's row from its tags, or removes it when it is gone or no mp3. */
	private Uri scanFile(File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		Mp3File mp3 = null;
		// Only files that mp3agic can parse become rows here, and a row whose file no longer
		// parses is deleted. The real scanner also indexes other audio formats such as AAC and
		// FLAC.
		if (file.isFile()) {
			try {
				mp3 = new Mp3File(file);
			} catch (Exception e) {
				// not an mp3 this scanner can read
			}
		}
		if (mp3 == null) {
			if (db.delete("audio", "_data=?", new String[] {path}) > 0) {
				notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			}
			return null;
		}

		ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
		String name = file.getName();
		String title = text(tag == null ? null : tag.getTitle(),
				name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		String artist = text(tag == null ? null : tag.getArtist(), UNKNOWN);
		String album = text(tag == null ? null : tag.getAlbum(), UNKNOWN);
		String genre = tag == null ? null : text(tag.getGenreDescription(), null);
		if (genre == null && mp3.hasId3v1Tag()) {
			genre = text(mp3.getId3v1Tag().getGenreDescription(), null);
		}

		ContentValues row = new ContentValues();
		row.put("_data", path);
		row.put("title", title);
		row.put("title_key", MediaStore.Audio.keyFor(title));
		row.put("artist", artist);
		row.put("artist_id", idOf(db, "artists", artist));
		row.put("artist_key", MediaStore.Audio.keyFor(artist));
		row.put("album", album);
		row.put("album_id", idOf(db, "albums", album));
		row.put("album_key", MediaStore.Audio.keyFor(album));
		row.put("composer", tag instanceof ID3v2 ? text(((ID3v2) tag).getComposer(), null) : null);
		row.put("year", number(tag == null ? null : tag.getYear()));
		row.put("track", number(tag == null ? null : tag.getTrack()));
		row.put("duration", mp3.getLengthInMilliseconds());
		// Every scanned song is marked as music here; the real scanner leaves files in the
		// ringtone, notification and alarm folders out of the music list.
		row.put("is_music", 1);
		row.put("mime_type", "audio/mpeg");
		row.put("genre_id", genre == null ? null : idOf(db, "genres", genre));

		long id;
		Cursor c = db.query("audio", new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
		try {
			id = c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
		if (id == -1) {
			id = db.insert("audio", null, row);
		} else {
			db.update("audio", row, "_id=?", new String[] {String.valueOf(id)});
		}
		notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}

	/** Album art of an album (albumart/id) or of a song (media/id/albumart), from the file's tag. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = MATCHER.match(uri);
		if (match != ALBUM_ART && match != AUDIO_ART) {
			throw new FileNotFoundException("No file at " + uri);
		}
		String id = match == ALBUM_ART ? uri.getLastPathSegment() : uri.getPathSegments().get(3);
		Cursor c = mHelper.getReadableDatabase().query("audio", new String[] {"_data"},
				match == ALBUM_ART ? "album_id=?" : "_id=?", new String[] {id}, null, null, null);
		try {
			while (c.moveToNext()) {
				byte[] image = picture(c.getString(0));
				if (image != null) {
					File art = new File(getContext().getCacheDir(), "albumart-" + match + "-" + id);
					try (FileOutputStream out = new FileOutputStream(art)) {
						out.write(image);
					} catch (IOException e) {
						throw new FileNotFoundException(e.getMessage());
					}
					return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		} finally {
			c.close();
		}
		throw new FileNotFoundException("No album art for " + uri);
	}

	private static byte[] picture(String path) {
		try {
			Mp3File mp3 = new Mp3File(path);
			return mp3.hasId3v2Tag() ? mp3.getId3v2Tag().getAlbumImage() : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The id of a name in artists, albums or genres, added when new. */
	private static long idOf(SQLiteDatabase db, String table, String name) {
		Cursor c = db.query(table, new String[] {"_id"}, "name=?", new String[] {name}, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues row = new ContentValues();
		row.put("name", name);
		return db.insert(table, null, row);
	}

	private static String text(String value, String fallback) {
		return value == null || value.trim().isEmpty() ? fallback : value.trim();
	}

	/** The leading number of a tag such as "3/12" or "2001", or null. */
	private static Integer number(String value) {
		if (value == null) {
			return null;
		}
		String digits = value.trim().replaceFirst("^(\\d+).*$", "$1");
		try {
			return Integer.valueOf(digits);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		int match = MATCHER.match(uri);
		if (match == AUDIO || match == AUDIO_ID) {
			// the album, artist, genre and member lists are made from the audio rows
			for (Uri list : new Uri[] {MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI}) {
				getContext().getContentResolver().notifyChange(list, null);
			}
		}
	}

	private static String and(String where, String selection) {
		if (selection == null || selection.trim().isEmpty()) {
			return where;
		}
		return where == null ? selection : where + " AND (" + selection + ")";
	}

	private static String[] concat(String[] first, String[] second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
