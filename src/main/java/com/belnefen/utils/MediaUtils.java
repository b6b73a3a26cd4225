package com.belnefen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.LruCache;

import com.belnefen.constants.MediaConstants;
import com.belnefen.model.MediaModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Builds the MediaStore queries of every library type and holds the small media helpers: paths,
 * times, album-art caches, file types and the header font.
 */
public class MediaUtils {

	/**
	 * Song rows start with the columns in Song.populate's order, since SongTimeline builds the
	 * play queue from the same query as the lists.
	 */
	private static final String[] SONG_PROJECTION = {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media.YEAR };

	/**
	 * Member rows (genre and playlist members) carry the song id as audio_id, so it comes first;
	 * _id stays for the cursor adapters.
	 */
	private static final String[] MEMBER_PROJECTION = {
			MediaStore.Audio.Playlists.Members.AUDIO_ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM_ID,
			MediaStore.Audio.Media.ARTIST_ID,
			MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.TRACK,
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.YEAR };

	private static final String MUSIC_CONDITION = MediaStore.Audio.Media.IS_MUSIC + " AND length("
			+ MediaStore.Audio.Media.DATA + ")";

	private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "mp4", "3gp", "aac", "ogg", "oga",
			"flac", "wav", "amr"};

	private static final int COVER_SIZE = 256;
	private static final int BIG_COVER_SIZE = 800;

	private static CoverCache sCoverCache;
	private static CoverCache sBigCoverCache;
	private static Typeface sBoldRobotoFont;

	public static MediaModel getMediaModel(int type, String keyColumn, long lKey, String sKey) {
		return getMediaModel(type, keyColumn, lKey, sKey, null);
	}

	/**
	 * The query of a library type: 1 artists, 2 albums, 3 songs, 4 composers, 5 genres, 6 albums
	 * (of an artist when keyed), 7 playlists, 8 folder songs, 9 and 12 a genre's songs, 10 a
	 * playlist's songs, 11 an album's songs, 14 the songs of the condition in sKey. A key column
	 * filters types 3, 4, 6 and 11 by lKey, or by sKey when lKey is unset. For type 8, sKey is a
	 * condition taking conditionArgs, or a folder path whose songs (subfolders included) are meant.
	 */
	public static MediaModel getMediaModel(int type, String keyColumn, long lKey, String sKey,
			String[] conditionArgs) {
		MediaModel model = new MediaModel();
		switch (type) {
			case MediaConstants.TYPE_ARTIST:
				model.uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
				model.projection = new String[] {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST};
				model.sortOrder = MediaStore.Audio.Artists.ARTIST_KEY;
				break;
			case MediaConstants.TYPE_ALBUM:
			case MediaConstants.TYPE_ARTIST_ALBUM:
				// the artist id is column 1: the artist list joins on it for its art
				model.uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				model.projection = new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Media.ARTIST_ID,
						MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
				model.sortOrder = MediaStore.Audio.Albums.ALBUM_KEY;
				if (type == MediaConstants.TYPE_ARTIST_ALBUM) {
					addKey(model, keyColumn, lKey, sKey);
				}
				break;
			case MediaConstants.TYPE_SONG:
			case MediaConstants.TYPE_ALBUM_SONG:
				model.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				model.projection = SONG_PROJECTION;
				model.condition.append(MUSIC_CONDITION);
				model.sortOrder = type == MediaConstants.TYPE_SONG ? MediaStore.Audio.Media.TITLE_KEY
						: MediaStore.Audio.Media.TRACK + ", " + MediaStore.Audio.Media.TITLE_KEY;
				addKey(model, keyColumn, lKey, sKey);
				break;
			case MediaConstants.TYPE_COMPOSER:
				// column 1 the composer and column 2 the album id, as the composer list reads them
				model.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				model.projection = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.COMPOSER,
						MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST};
				model.condition.append(MUSIC_CONDITION).append(" AND ").append(MediaStore.Audio.Media.COMPOSER)
						.append(" IS NOT NULL AND ").append(MediaStore.Audio.Media.COMPOSER).append(" != ''");
				model.sortOrder = MediaStore.Audio.Media.COMPOSER + ", " + MediaStore.Audio.Media.ALBUM_KEY;
				addKey(model, keyColumn, lKey, sKey);
				break;
			case MediaConstants.TYPE_GENRE:
				model.uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
				model.projection = new String[] {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
				model.sortOrder = MediaStore.Audio.Genres.DEFAULT_SORT_ORDER;
				break;
			case MediaConstants.TYPE_PLAYLIST:
				model.uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				model.projection = new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
				model.sortOrder = MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER;
				break;
			case MediaConstants.TYPE_FOLDER:
				model.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				model.projection = SONG_PROJECTION;
				model.condition.append(MUSIC_CONDITION);
				// path order, as the folder list shows the files
				model.sortOrder = MediaStore.Audio.Media.DATA;
				if (isSet(sKey)) {
					if (sKey.startsWith("/")) {
						model.condition.append(" AND ").append(MediaStore.Audio.Media.DATA).append(" LIKE ?");
						model.conditionArgs = new String[] {addDirEndSlash(sanitizeMediaPath(sKey)) + "%"};
					} else {
						model.condition.append(" AND (").append(sKey).append(")");
						model.conditionArgs = conditionArgs;
					}
				}
				break;
			case MediaConstants.TYPE_GENRE_SONG:
			case MediaConstants.TYPE_GENRE_ALBUM:
				model.uri = MediaStore.Audio.Genres.Members.getContentUri("external", lKey);
				model.projection = MEMBER_PROJECTION;
				model.condition.append(MUSIC_CONDITION);
				model.sortOrder = type == MediaConstants.TYPE_GENRE_SONG
						? MediaStore.Audio.Media.ARTIST_KEY + ", " + MediaStore.Audio.Media.TITLE_KEY
						: MediaStore.Audio.Media.ALBUM_KEY + ", " + MediaStore.Audio.Media.TRACK;
				break;
			case MediaConstants.TYPE_PLAYLIST_SONG:
				model.uri = MediaStore.Audio.Playlists.Members.getContentUri("external", lKey);
				model.projection = MEMBER_PROJECTION;
				model.condition.append(MUSIC_CONDITION);
				model.sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
				break;
			case MediaConstants.TYPE_PLAYLIST_SEL:
				model.uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				model.projection = SONG_PROJECTION;
				model.condition.append(MUSIC_CONDITION);
				model.sortOrder = MediaStore.Audio.Media.TITLE_KEY;
				if (isSet(sKey)) {
					model.condition.append(" AND (").append(sKey).append(")");
					model.conditionArgs = conditionArgs;
				}
				break;
			default:
				break;
		}
		return model;
	}

	/** Adds "keyColumn = ?" with lKey, or with sKey when lKey is unset. */
	private static void addKey(MediaModel model, String keyColumn, long lKey, String sKey) {
		if (!isSet(keyColumn)) {
			return;
		}
		String value;
		if (lKey != MediaConstants.INVALID_LONG_DATA) {
			value = String.valueOf(lKey);
		} else if (isSet(sKey)) {
			value = sKey;
		} else {
			return;
		}
		if (model.condition.length() > 0) {
			model.condition.append(" AND ");
		}
		model.condition.append(keyColumn).append(" = ?");
		model.conditionArgs = new String[] {value};
	}

	private static boolean isSet(String value) {
		return value != null && !MediaConstants.INVALID_STRING_DATA.equals(value);
	}

	/**
	 * The path as the media store keeps it: the emulated storage's internal mount point
	 * (/mnt/shell/emulated/, what canonical paths give) is written as /storage/emulated/.
	 */
	public static String sanitizeMediaPath(String path) {
		if (path != null && path.startsWith("/mnt/shell/emulated/")) {
			return "/storage/emulated/" + path.substring("/mnt/shell/emulated/".length());
		}
		return path;
	}

	public static String addDirEndSlash(String path) {
		if (path == null || path.endsWith("/")) {
			return path;
		}
		return path + "/";
	}

	/** The storage roots searched for song folders: the external storage while it is mounted. */
	public static File[] getRootDirForMusic(Context context) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return new File[] {Environment.getExternalStorageDirectory()};
		}
		return new File[0];
	}

	/** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
	public static String makeTimeString(long secs) {
		long hours = secs / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, secs / 60 % 60, secs % 60);
		}
		return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
	}

	/** The length of the file's audio in microseconds, read by the extractor; 0 when unknown. */
	public static long getDuration(String path) {
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(path);
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					return format.getLong(MediaFormat.KEY_DURATION);
				}
			}
		} catch (IOException | RuntimeException e) {
			// unreadable file: unknown length
		} finally {
			extractor.release();
		}
		return 0;
	}

	/** Album art of songs by song id, for lists, the notification and the widget. */
	public static synchronized CoverCache getCoverCache(Context context) {
		if (sCoverCache == null || sCoverCache.mContext != context.getApplicationContext()) {
			sCoverCache = new CoverCache(context, COVER_SIZE, 4 * 1024 * 1024);
		}
		return sCoverCache;
	}

	/** Album art of songs by song id, large, for the player screen. */
	public static synchronized CoverCache getBigCoverCache(Context context) {
		if (sBigCoverCache == null || sBigCoverCache.mContext != context.getApplicationContext()) {
			sBigCoverCache = new CoverCache(context, BIG_COVER_SIZE, 8 * 1024 * 1024);
		}
		return sBigCoverCache;
	}

	/** True for the audio file types the player can open, by extension. */
	public static boolean checkFileExtension(String filename) {
		int dot = filename.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String ext = filename.substring(dot + 1).toLowerCase(Locale.US);
		for (String audio : AUDIO_EXTENSIONS) {
			if (audio.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/** True when the text is a whole number that fits an int, such as "12". */
	public static boolean isNum(String str) {
		if (str == null || !str.matches("[0-9]+")) {
			return false;
		}
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Bold Roboto, the platform's sans-serif face, for list headers. */
	public static synchronized Typeface getBoldRobotoFont(Context context) {
		if (sBoldRobotoFont == null) {
			sBoldRobotoFont = Typeface.create("sans-serif", Typeface.BOLD);
		}
		return sBoldRobotoFont;
	}

	/**
	 * Bitmaps of album art by song id, loaded from the media store on first use and scaled down to
	 * at most the cache's size; get gives null for a song without art.
	 */
	public static class CoverCache extends LruCache<Long, Bitmap> {
		private final Context mContext;
		private final int mSize;

		CoverCache(Context context, int size, int maxBytes) {
			super(maxBytes);
			mContext = context.getApplicationContext();
			mSize = size;
		}

		@Override
		protected int sizeOf(Long id, Bitmap bitmap) {
			return bitmap.getByteCount();
		}

		@Override
		protected Bitmap create(Long id) {
			Uri uri = Uri.parse(MediaConstants.MEDIA_URI + "/" + id + "/" + MediaConstants.ALBUM_ART);
			byte[] data;
			try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
				if (in == null) {
					return null;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				data = out.toByteArray();
			} catch (IOException | RuntimeException e) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= mSize && options.outHeight / (sample * 2) >= mSize) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
	}
}
