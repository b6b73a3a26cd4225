/*
 * Keeps the ordered play queue for a music player: it queries the device media store through a
 * ContentResolver, turns each row into a Song, and tracks the current position in mCurrentSongIdx.
 * Two orderings exist side by side, the query order and a random permutation, and the builder's
 * shuffle flag decides which one mCurrentSongIdx indexes. In list mode every Song sits in mSongs
 * and mSongShuffle maps shuffled positions to list positions. In cache mode only song ids are held
 * in arrays, and windows of up to SONG_POPULATE_SIZE songs are loaded as needed. addSongs or
 * addSongsForDemo must run before the accessors, since many of them read mMediaBuilder.
 */
package com.belnefen.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.belnefen.constants.MediaConstants;
import com.belnefen.model.DemoSong;
import com.belnefen.model.MediaModel;
import com.belnefen.utils.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SongTimeline {
	/**
	 * Songs in query order; each trackNumber is the 1-based list position given when the song was
	 * added.
	 */
	private ArrayList<Song> mSongs;
	/**
	 * Random permutation of positions in mSongs: entry n is the list position played at shuffled
	 * step n. Only the list-mode paths read it.
	 */
	private int[] mSongShuffle;
	/**
	 * Fixed-size window buffers for cache mode; mSongCacheIdx and mSongShuffleCacheIdx map a
	 * timeline position to a slot in them.
	 */
	private Song[] mSongCache = new Song[SONG_POPULATE_SIZE];
	private Song[] mSongShuffleCache = new Song[SONG_POPULATE_SIZE];
	private HashMap<Integer, Integer> mSongCacheIdx = null;
	private HashMap<Integer, Integer> mSongShuffleCacheIdx = null;
	/**
	 * Selects between list mode (false) and id-array cache mode (true) in the accessors that
	 * branch on it.
	 */
	private boolean mIsCache = false;
	/**
	 * In cache mode these hold the ids of all songs, in query order and in shuffled order;
	 * mAllCacheSongIDAndIndex maps an id back to its query-order position.
	 */
	private long[] mAllCacheSongIDs = null;
	private long[] mAllCacheShuffleSongIDs = null;
	private HashMap<Long, Integer> mAllCacheSongIDAndIndex = null;
	/**
	 * Inclusive bounds of the loaded windows. At -1 nothing is loaded, so any current position of
	 * 0 or more lies past the end and loads a window forward.
	 */
	private int mCacheStartIdx = -1;
	private int mCacheShuffleStartIdx = -1;
	private int mCacheEndIdx = -1;
	private int mCacheShuffleEndIdx = -1;
	/**
	 * Current position in the timeline; it indexes query order or shuffled order depending on the
	 * shuffle flag.
	 */
	private int mCurrentSongIdx = 0;
	/**
	 * Set while getCurrentSong reloads a window; while it is set, getSong treats every index as
	 * outside the window and queries that song directly.
	 */
	private boolean mIsReCaching = false;

	/**
	 * Window size: at most 20 songs are held in each cache array at once.
	 */
	private static final int SONG_POPULATE_SIZE = 20;
	private static final int MAX_SONG_COUNT_FOR_CACHE = 100;

	private final Context mContext;

	private MediaBuilder mMediaBuilder;

	public SongTimeline(Context context) {
		mContext = context;
		mSongs = new ArrayList<Song>();
	}

	/**
	 * Replaces the timeline with one demo song built from the builder's string key, in list mode.
	 * The shuffle map is the identity {0}, so both orderings play the same song.
	 */
	public void addSongsForDemo(MediaBuilder mediaBuilder) {
		initTimeline();
		mMediaBuilder = mediaBuilder;
		mIsCache = false;
		mSongShuffle = new int[1];
		DemoSong demoSong = new DemoSong();
		demoSong.populate(mediaBuilder.getSKey());

		Song song = new Song();
		song.id = demoSong.id;
		song.path = demoSong.path;
		song.title = demoSong.title;
		song.album = demoSong.album;
		song.artist = demoSong.artist;
		song.albumId = demoSong.albumId;
		song.artistId = demoSong.artistId;
		song.duration = demoSong.duration;
		song.trackNumber = demoSong.trackNumber;
		mSongs.add(song);
		mSongShuffle[0] = 0;

	}

	/**
	 * Replaces the timeline with the result of the builder's query and returns the row count. It
	 * returns -1 when the query throws or gives no cursor, and in both cases the timeline has
	 * already been emptied by initTimeline.
	 */
	public int addSongs(MediaBuilder mediaBuilder) {
		initTimeline();
		mMediaBuilder = mediaBuilder;
		final ContentResolver resolver = mContext.getContentResolver();
		MediaModel mediaModel = MediaUtils.getMediaModel(
				mediaBuilder.getType(), mediaBuilder.getKeyColumn(),
				mediaBuilder.getLKey(), mediaBuilder.getSKey(),
				mediaBuilder.getConditionArgs());
		Cursor cursor;
		try {
			cursor = resolver.query(mediaModel.uri, mediaModel.projection,
					mediaModel.condition.toString(), mediaModel.conditionArgs,
					mediaModel.sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		if (cursor == null) {
			return -1;
		}
		// The count is read here because setSongTimeline consumes and closes the cursor.
		int songCount = cursor.getCount();

		setSongTimeline(cursor, mediaBuilder.getIsShuffle(),
				mediaBuilder.getLExtraArg());
		return songCount;
	}
	
	/**
	 * Appends the query result to the current list-mode timeline without clearing it, skips songs
	 * whose id is already present, and reshuffles the whole permutation. Returns {rows returned,
	 * rows actually added}, or null when the query fails. For example, 5 rows of which 2 are
	 * already queued give {5, 3}.
	 */
	public int[] queueSongs(MediaBuilder mediaBuilder) {
		final ContentResolver resolver = mContext.getContentResolver();
		MediaModel mediaModel = MediaUtils.getMediaModel(
				mediaBuilder.getType(), mediaBuilder.getKeyColumn(),
				mediaBuilder.getLKey(), mediaBuilder.getSKey(),
				mediaBuilder.getConditionArgs());
		Cursor cursor;
		try {
			cursor = resolver.query(mediaModel.uri, mediaModel.projection,
					mediaModel.condition.toString(), mediaModel.conditionArgs,
					mediaModel.sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (cursor == null) {
			return null;
		}
		
		int songNum = cursor.getCount();
		int realAdded = songNum;
		int[] addedSongs = new int[]{songNum, realAdded};
		int trackNumber = mSongs.size();
		// Captures the playing song's id before the permutation changes, so its new shuffled
		// position can be found afterwards.
		Song currentSong = getCurrentSong();
		long previousSongId = currentSong.id;
		
		// Starts from the current permutation, so existing songs keep their list positions and
		// each new song is appended under its own list position.
		List<Integer> indexList = new ArrayList<Integer>();
		for(int i = 0; i < mSongShuffle.length; i++) {
			indexList.add(mSongShuffle[i]);
		}
		
		while (cursor.moveToNext()) {
			Song newSong = new Song();
			newSong.populate(cursor);
			// The number is set before the duplicate check, but a skipped song does not advance
			// the counter, so the next new song gets the same number.
			newSong.trackNumber = trackNumber + 1;
			boolean isDuplicate = false;
			for(int i = 0; i < mSongs.size(); i++) { // 중복된 곡 처리
				Song tempSong = mSongs.get(i);
				if(tempSong.id == newSong.id) {
					isDuplicate = true;
					break;
				}
			}
			if(isDuplicate) {
				realAdded--;
				continue;
			}
			mSongs.add(newSong);
			indexList.add(trackNumber);
			trackNumber++;
		}
		
		int indexListSize = indexList.size();
		int[] newShuffleIds = new int[indexListSize];
		
		for(int i = 0; i < indexListSize; i++) {
			newShuffleIds[i] = indexList.get(i).intValue();
		}
		
		mSongShuffle = newShuffleIds; 
		
		Random rng = new Random();
		int n = mSongShuffle.length;
		// Fisher-Yates pass from the last slot down: slot n swaps with a random slot in 0..n, so
		// each permutation is equally likely and slot n is final after its swap. In shuffle mode,
		// when that slot holds the previously playing song, mCurrentSongIdx moves there and
		// playback stays on the same song.
		while (--n != -1) {
			int k = rng.nextInt(n + 1);
			int tmp = mSongShuffle[k];
			mSongShuffle[k] = mSongShuffle[n];
			mSongShuffle[n] = tmp;
			if (mMediaBuilder.getIsShuffle()) {
				if (mSongs.get(mSongShuffle[n]).id == previousSongId) {
					mCurrentSongIdx = n;
				}
			}
		}
		addedSongs[0] = songNum;
		addedSongs[1] = realAdded;
		cursor.close();
		return addedSongs;
	}
	
	

	/**
	 * Resets to an empty list with no position or cache data. mIsCache and mMediaBuilder are left
	 * untouched, so callers set them.
	 */
	private void initTimeline() {
		mSongs.clear();
		mSongs = null;
		mSongs = new ArrayList<Song>();
		mSongShuffle = null;
		mCurrentSongIdx = 0;
		mAllCacheSongIDs = null;
		mAllCacheShuffleSongIDs = null;
		mAllCacheSongIDAndIndex = null;
		mSongCacheIdx = null;
		mSongShuffleCacheIdx = null;
		mCacheStartIdx = -1;
		mCacheShuffleStartIdx = -1;
		mCacheEndIdx = -1;
		mCacheShuffleEndIdx = -1;
	}

	/**
	 * This method create variables for song timeline.
	 * 
	 * @param cursor
	 * @param isShuffle
	 * @param selectedId
	 */
	private void setSongTimeline(Cursor cursor, boolean isShuffle,
			long selectedId) {
		mIsCache = false;
		int i = 0;
		// Sized to the full row count; the loop fills it with the identity permutation before the
		// shuffle.
		mSongShuffle = new int[cursor.getCount()];
		boolean isIndexSearch = true;
		// With no selected id the position stays at the 0 that initTimeline set.
		if (selectedId == MediaConstants.INVALID_LONG_DATA) {
			isIndexSearch = false;
		}
		while (cursor.moveToNext()) {
			Song newSong = new Song();
			newSong.populate(cursor);
			newSong.trackNumber = (i + 1);
			if (isIndexSearch) {
				// The loop does not stop on a match, so if ids repeat the last matching row wins.
				if (newSong.id == selectedId) {
					mCurrentSongIdx = i;
				}
			}
			mSongs.add(newSong);
			mSongShuffle[i] = i;
			i++;
		}

		// original index of the selected song, kept while mCurrentSongIdx moves to its shuffled position
		int selectedIdx = mCurrentSongIdx;
		Random rng = new Random();
		int n = mSongShuffle.length;
		// Same downward Fisher-Yates pass. tmp is the value placed into final slot n, so in
		// shuffle mode the slot receiving the selected song's list position becomes current; for
		// example, list position 3 landing in slot 7 sets mCurrentSongIdx to 7.
		while (--n != -1) {
			int k = rng.nextInt(n + 1);
			int tmp = mSongShuffle[k];
			mSongShuffle[k] = mSongShuffle[n];
			mSongShuffle[n] = tmp;
			if (isIndexSearch) {
				if (selectedIdx == tmp && mMediaBuilder.getIsShuffle()) {
					mCurrentSongIdx = n;
				}
			}
		}
		cursor.close();
	}

	private void setSongTimelineWithCache(Cursor cursor, boolean isShuffle,
			long selectedId) {
		mIsCache = true;
		int i = 0;
		mAllCacheSongIDs = new long[cursor.getCount()];
		mAllCacheShuffleSongIDs = new long[cursor.getCount()];
		mAllCacheSongIDAndIndex = new HashMap<Long, Integer>();
		boolean isIndexSearch = true;
		if (selectedId == MediaConstants.INVALID_LONG_DATA) {
			isIndexSearch = false;
		}
		while (cursor.moveToNext()) {
			mAllCacheSongIDs[i] = cursor.getLong(0);
			mAllCacheShuffleSongIDs[i] = cursor.getLong(0);
			mAllCacheSongIDAndIndex.put(cursor.getLong(0), i);
			if (isIndexSearch) {
				if (mAllCacheSongIDs[i] == selectedId) {
					mCurrentSongIdx = i;
				}
			}
			i++;
		}
		Random rng = new Random();
		int n = mAllCacheShuffleSongIDs.length;
		while (--n != -1) {
			int k = rng.nextInt(n + 1);
			long tmp = mAllCacheShuffleSongIDs[k];
			mAllCacheShuffleSongIDs[k] = mAllCacheShuffleSongIDs[n];
			mAllCacheShuffleSongIDs[n] = tmp;
			if (isIndexSearch) {
				if (selectedId == tmp && mMediaBuilder.getIsShuffle()) {
					mCurrentSongIdx = n;
				}
			}
		}
		cursor.close();
		saveSongListToCache();
		saveShuffleSongListToCache();
	}

	/**
	 * Loads a window of up to SONG_POPULATE_SIZE songs into mSongCache with a single id IN (...)
	 * query. Past the loaded end the window starts at the current position; otherwise it ends
	 * there, covering the 19 earlier ones. With 100 ids: current 25 with end 19 loads 25..44;
	 * current 10 with start 25 loads 0..10.
	 */
	private void saveSongListToCache() {
		StringBuilder selection = new StringBuilder(BaseColumns._ID + " IN (");
		int startIndex = 0;
		int endIndex = 0;
		boolean first = true;
		if (mCurrentSongIdx > mCacheEndIdx) {
			startIndex = mCurrentSongIdx;
			endIndex = Math.min(mCurrentSongIdx + SONG_POPULATE_SIZE,
					mAllCacheSongIDs.length);
		} else {
			startIndex = Math.max(mCurrentSongIdx - SONG_POPULATE_SIZE + 1, 0);
			endIndex = mCurrentSongIdx + 1;
		}

		for (int i = startIndex; i < endIndex; i++) {
			if (!first) {
				selection.append(',');
			}
			first = false;
			selection.append(mAllCacheSongIDs[i]);
		}
		selection.append(')');

		mSongCacheIdx = null;
		mSongCacheIdx = new HashMap<Integer, Integer>();

		Cursor cursor = querySongs(selection.toString());

		int i = 0;
		while (cursor.moveToNext()) {
			Song newSong = new Song();
			newSong.populate(cursor);
			// Slot i is recorded under timeline position startIndex + i, and trackNumber comes
			// from the id's position in the full query order.
			newSong.trackNumber = mAllCacheSongIDAndIndex.get(newSong.id) + 1;
			mSongCache[i] = newSong;
			mSongCacheIdx.put(startIndex + i, i);
			i++;
		}
		cursor.close();
		mCacheStartIdx = startIndex;
		// Bounds are kept inclusive, hence endIndex - 1.
		mCacheEndIdx = endIndex - 1;
	}

	/**
	 * Same windowing over the shuffled id array. The IN query returns rows in its own sort order,
	 * so hashForOrder remembers each id's shuffled position and each slot is mapped to that
	 * position, not to startIndex + i.
	 */
	private void saveShuffleSongListToCache() {
		StringBuilder selection = new StringBuilder(BaseColumns._ID + " IN (");
		int startIndex = 0;
		int endIndex = 0;
		boolean first = true;
		if (mCurrentSongIdx > mCacheShuffleEndIdx) {
			startIndex = mCurrentSongIdx;
			endIndex = Math.min(mCurrentSongIdx + SONG_POPULATE_SIZE,
					mAllCacheShuffleSongIDs.length);
		} else {
			startIndex = Math.max(mCurrentSongIdx - SONG_POPULATE_SIZE + 1, 0);
			endIndex = mCurrentSongIdx + 1;
		}
		HashMap<Long, Integer> hashForOrder = new HashMap<Long, Integer>();
		for (int i = startIndex; i < endIndex; i++) {
			if (!first) {
				selection.append(',');
			}
			first = false;
			selection.append(mAllCacheShuffleSongIDs[i]);
			hashForOrder.put(mAllCacheShuffleSongIDs[i], i);
		}
		selection.append(')');

		mSongShuffleCacheIdx = null;
		mSongShuffleCacheIdx = new HashMap<Integer, Integer>();

		Cursor cursor = querySongs(selection.toString());
		int i = 0;
		while (cursor.moveToNext()) {
			Song newSong = new Song();
			newSong.populate(cursor);
			newSong.trackNumber = mAllCacheSongIDAndIndex.get(newSong.id) + 1;
			mSongShuffleCache[i] = newSong;
			mSongShuffleCacheIdx.put(hashForOrder.get(newSong.id), i);
			i++;
		}
		cursor.close();
		mCacheShuffleStartIdx = startIndex;
		mCacheShuffleEndIdx = endIndex - 1;
	}

	/**
	 * Runs a media-store query for music rows whose data path has non-zero length, plus the given
	 * selection, sorted to match the builder's type. For playlists it queries the playlist-members
	 * table: the audio id column replaces _id in both the selection and the projection, keeping
	 * the same column order with the id first.
	 */
	private Cursor querySongs(String selection) {
		final ContentResolver resolver = mContext.getContentResolver();
		final String[] columns = new String[] {
				MediaStore.Audio.AudioColumns._ID,
				MediaStore.Audio.AudioColumns.DATA,
				MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.ALBUM,
				MediaStore.Audio.AudioColumns.ARTIST,
				MediaStore.Audio.AudioColumns.ALBUM_ID,
				MediaStore.Audio.AudioColumns.ARTIST_ID,
				MediaStore.Audio.AudioColumns.DURATION,
				MediaStore.Audio.AudioColumns.TRACK, };

		final String sortOrder;
		int type = mMediaBuilder.getType();
		switch (type) {
		case MediaConstants.TYPE_GENRE_SONG:
			sortOrder = MediaStore.Audio.AudioColumns.ARTIST_KEY + " ASC";
			break;
		case MediaConstants.TYPE_PLAYLIST_SONG:
			// playlist members keep the playlist order
			sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER + " ASC";
			break;
		case MediaConstants.TYPE_ALBUM_SONG:
			sortOrder = MediaStore.Audio.AudioColumns.TRACK + " ASC, "
					+ MediaStore.Audio.AudioColumns.TITLE_KEY + " ASC";
			break;
		default:
			sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY + " ASC";
			break;
		}
		StringBuffer buffer = new StringBuffer();

		final Uri uri;
		final String[] projection;
		if (type == MediaConstants.TYPE_PLAYLIST_SONG) {
			if (selection != null) {
				selection = selection.replace(BaseColumns._ID,
						MediaStore.Audio.Playlists.Members.AUDIO_ID);
			}
			uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
					mMediaBuilder.getLKey());
			projection = new String[] {
					MediaStore.Audio.Playlists.Members.AUDIO_ID,
					MediaStore.Audio.AudioColumns.DATA,
					MediaStore.Audio.AudioColumns.TITLE,
					MediaStore.Audio.AudioColumns.ALBUM,
					MediaStore.Audio.AudioColumns.ARTIST,
					MediaStore.Audio.AudioColumns.ALBUM_ID,
					MediaStore.Audio.AudioColumns.ARTIST_ID,
					MediaStore.Audio.AudioColumns.DURATION,
					MediaStore.Audio.AudioColumns.TRACK, };

		} else {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection = columns;
		}
		// SQLite treats these as booleans, so rows with is_music 0 or a zero-length or null path
		// are left out.
		buffer.append("is_music AND length(_data)");
		if (selection != null && selection.length() > 0) {
			buffer.append(" and ");
			buffer.append(selection);
		}
		return resolver.query(uri, projection, buffer.toString(),
				null, sortOrder);
	}

	/**
	 * Loads a single Song by id through querySongs, reading the first row of the result.
	 */
	private Song getSongForSongID(long songID) {
		StringBuilder selection = new StringBuilder(BaseColumns._ID);
		selection.append('=').append(songID);
		Cursor c = querySongs(selection.toString());
		c.moveToFirst();
		Song song = new Song();
		song.populate(c);
		c.close();
		return song;
	}

	/**
	 * Re-randomizes mSongShuffle in place with the same downward Fisher-Yates pass; it does not
	 * track the current song, so callers locate it again.
	 */
	private void shuffleIndexes() {
		Random rng = new Random();
		int n = mSongShuffle.length;
		while (--n != -1) {
			int k = rng.nextInt(n + 1);
			int tmp = mSongShuffle[k];
			mSongShuffle[k] = mSongShuffle[n];
			mSongShuffle[n] = tmp;
		}
	}

	/**
	 * Also clears the builder, so the accessors that read it cannot be used until songs are added
	 * again.
	 */
	public void initTimelinelist() {
		mMediaBuilder = null;
		initTimeline();
	}

	/**
	 * Returns the song at mCurrentSongIdx in the active ordering. In cache mode a position outside
	 * the loaded window first reloads the window around it; in list mode shuffle goes through
	 * mSongShuffle to a list position.
	 */
	public synchronized Song getCurrentSong() {
		final Song song;
		if (mIsCache) {
			if (mMediaBuilder.getIsShuffle()) {
				if (mCurrentSongIdx > mCacheShuffleEndIdx
						|| mCurrentSongIdx < mCacheShuffleStartIdx) {
					mIsReCaching = true;
					saveShuffleSongListToCache();
					mIsReCaching = false;
				}
				int idx = mSongShuffleCacheIdx.get(mCurrentSongIdx);
				song = mSongShuffleCache[idx];
			} else {
				if (mCurrentSongIdx > mCacheEndIdx
						|| mCurrentSongIdx < mCacheStartIdx) {
					mIsReCaching = true;
					saveSongListToCache();
					mIsReCaching = false;
				}
				int idx = mSongCacheIdx.get(mCurrentSongIdx);
				song = mSongCache[idx];
			}
		} else {
			if (mMediaBuilder.getIsShuffle()) {
				song = mSongs.get(mSongShuffle[mCurrentSongIdx]);
			} else {
				song = mSongs.get(mCurrentSongIdx);
			}
		}
		return song;
	}

	/**
	 * Returns the song's position in query order; in list mode an unknown id gives 0, the same as
	 * the first song.
	 */
	public int getIndexForSong(long songID) {
		int targetPos = 0;
		if (!mIsCache) {
			for (int i = 0; i < mSongs.size(); i++) {
				if (mSongs.get(i).id == songID) {
					targetPos = i;
					break;
				}
			}
		} else {
			targetPos = mAllCacheSongIDAndIndex.get(songID);
		}
		return targetPos;
	}

	/**
	 * Points mCurrentSongIdx at the song's query-order position, but in shuffle mode resets it to
	 * 0, the start of the shuffled order. In cache mode an unknown id makes the map return null
	 * and its unboxing throw, so the position falls back to 0.
	 */
	public void setIndexForSong(long songID) {
		int targetPos = 0;
		try {
			if (!mIsCache) {
				for (int i = 0; i < mSongs.size(); i++) {
					if (mSongs.get(i).id == songID) {
						targetPos = i;
						break;
					}
				}
				if (mMediaBuilder.getIsShuffle()) {
					targetPos = 0;
				}
			} else {
				if (mMediaBuilder.getIsShuffle()) {
					targetPos = 0;
				} else {
					targetPos = mAllCacheSongIDAndIndex.get(songID);
				}
			}
		} catch (Exception e) {
			// keep the position found so far
		}

		mCurrentSongIdx = targetPos;
	}

	/**
	 * Makes the given song current and returns its new position. In shuffle mode the song is
	 * swapped into shuffled slot 0, so playback starts with it; in cache mode the cached window
	 * slots for both swapped ids are queried again so the window matches the id array.
	 */
	public int setSpecificIndexForSong(long songID) {
		int targetPos = 0;
		if (!mIsCache) {
			for (int i = 0; i < mSongs.size(); i++) {
				if (mSongs.get(i).id == songID) {
					targetPos = i;
					break;
				}
			}
			if (mMediaBuilder.getIsShuffle()) {
				// targetPos is a list position, and this loop finds the slot that holds it; for
				// example, {4,2,7} with target 7 becomes {7,2,4}.
				for (int i = 0; i < mSongShuffle.length; i++) {
					if (mSongShuffle[i] == targetPos) {
						int tmpIndex = mSongShuffle[0];
						mSongShuffle[0] = mSongShuffle[i];
						mSongShuffle[i] = tmpIndex;
						targetPos = 0;
						break;
					}
				}
			}
		} else {
			if (mMediaBuilder.getIsShuffle()) {
				for (int i = 0; i < mAllCacheShuffleSongIDs.length; i++) {
					if (songID == mAllCacheShuffleSongIDs[i]) {
						long tmpIndexSongId = mAllCacheShuffleSongIDs[0];
						long tmpFirstSongId = mAllCacheShuffleSongIDs[i];
						mAllCacheShuffleSongIDs[0] = tmpFirstSongId;
						mAllCacheShuffleSongIDs[i] = tmpIndexSongId;
						if (mSongShuffleCacheIdx.containsKey(0)) {
							mSongShuffleCache[mSongShuffleCacheIdx.get(0)] = getSongForSongID(tmpFirstSongId);
						}
						if (mSongShuffleCacheIdx.containsKey(i)) {
							mSongShuffleCache[mSongShuffleCacheIdx.get(i)] = getSongForSongID(tmpIndexSongId);
						}
						targetPos = 0;
						break;
					}
				}
			} else {
				targetPos = mAllCacheSongIDAndIndex.get(songID);
			}
		}

		mCurrentSongIdx = targetPos;
		return mCurrentSongIdx;
	}

	/**
	 * Returns the current song's position in query order in either shuffle mode, by searching the
	 * unshuffled order for the current song's id. An id that is not found gives 0 in cache mode
	 * and the raw current position in list mode.
	 */
	public int getListIndex() {
		int tIndex = 0;
		if (mIsCache) {
			if (mMediaBuilder.getIsShuffle()) {
				long songID = getCurrentSong().id;
				for (int i = 0; i < mAllCacheSongIDs.length; i++) {
					if (songID == mAllCacheSongIDs[i]) {
						tIndex = i;
						break;
					}
				}
			} else {
				tIndex = mCurrentSongIdx;
			}
		} else {
			tIndex = mCurrentSongIdx;
			if (mMediaBuilder.getIsShuffle()) {
				long songID = getCurrentSong().id;
				for (int i = 0; i < mSongs.size(); i++) {
					if (mSongs.get(i).id == songID) {
						tIndex = i;
						break;
					}
				}
			}

		}
		return tIndex;
	}

	public int getCurrentIndex() {
		return mCurrentSongIdx;
	}

	public int getCurrentTrack() {
		return mCurrentSongIdx + 1;
	}

	/**
	 * Returns the song at a position of the active ordering without moving the current position.
	 * In cache mode, positions outside the loaded window, or any position during a reload, are
	 * fetched by a single-id query without reloading the window.
	 */
	public Song getSong(int index) {
		synchronized (this) {
			final Song song;
			if (mIsCache) {
				if (mMediaBuilder.getIsShuffle()) {
					if (index > mCacheShuffleEndIdx
							|| index < mCacheShuffleStartIdx || mIsReCaching) {
						long songID = mAllCacheShuffleSongIDs[index];
						StringBuilder selection = new StringBuilder(
								BaseColumns._ID);
						selection.append('=').append(songID);
						Cursor c = querySongs(selection.toString());
						c.moveToFirst();
						song = new Song();
						song.populate(c);
						c.close();
					} else {
						int idx = mSongShuffleCacheIdx.get(index);
						song = mSongShuffleCache[idx];
					}
				} else {
					if (index > mCacheEndIdx || index < mCacheStartIdx
							|| mIsReCaching) {
						long songID = mAllCacheSongIDs[index];
						StringBuilder selection = new StringBuilder(
								BaseColumns._ID);
						selection.append('=').append(songID);
						Cursor c = querySongs(selection.toString());
						c.moveToFirst();
						song = new Song();
						song.populate(c);
						c.close();
					} else {
						int idx = mSongCacheIdx.get(index);
						song = mSongCache[idx];
					}
				}
			} else {
				if (mMediaBuilder.getIsShuffle()) {
					song = mSongs.get(mSongShuffle[index]);
				} else {
					song = mSongs.get(index);
				}
			}
			return song;
		}
	}

	/**
	 * Converts mCurrentSongIdx from a shuffled position to the same song's query-order position,
	 * so the same song stays current once positions are read in query order.
	 */
	public void exchFromShuffleIdxToOriginIdx() {
		if (mIsCache) {
			long songID = mAllCacheShuffleSongIDs[mCurrentSongIdx];
			mCurrentSongIdx = mAllCacheSongIDAndIndex.get(songID);
		} else {
			mCurrentSongIdx = mSongShuffle[mCurrentSongIdx];
		}
	}

	/**
	 * Converts a query-order position into shuffled order with the current song in slot 0, then
	 * sets the position to 0. List mode draws a new permutation first; cache mode keeps the
	 * existing shuffled ids, moves the song to the front and refreshes the affected window slots.
	 */
	public void exchFromOriginIdxToShuffleIdx() {
		if (mIsCache) {
			long songID = mAllCacheSongIDs[mCurrentSongIdx];
			for (int i = 0; i < mAllCacheShuffleSongIDs.length; i++) {
				if (songID == mAllCacheShuffleSongIDs[i]) {
					long tmpIndexSongId = mAllCacheShuffleSongIDs[0];
					long tmpFirstSongId = mAllCacheShuffleSongIDs[i];
					mAllCacheShuffleSongIDs[0] = tmpFirstSongId;
					mAllCacheShuffleSongIDs[i] = tmpIndexSongId;
					if (mSongShuffleCacheIdx.containsKey(0)) {
						mSongShuffleCache[mSongShuffleCacheIdx.get(0)] = getSongForSongID(tmpFirstSongId);
					}
					if (mSongShuffleCacheIdx.containsKey(i)) {
						mSongShuffleCache[mSongShuffleCacheIdx.get(i)] = getSongForSongID(tmpIndexSongId);
					}
					break;
				}
			}
		} else {
			int targetPos = mCurrentSongIdx;
			shuffleIndexes();
			for (int i = 0; i < mSongShuffle.length; i++) {
				if (mSongShuffle[i] == targetPos) {
					int tmpIndex = mSongShuffle[0];
					mSongShuffle[0] = mSongShuffle[i];
					mSongShuffle[i] = tmpIndex;
					break;
				}
			}
		}
		mCurrentSongIdx = 0;
	}

	/**
	 * Counts ids in cache mode and list entries otherwise; it is 0 before anything is loaded.
	 */
	public int getSongCount() {
		int size = 0;
		if (mIsCache) {
			if (mAllCacheSongIDs != null) {
				size = mAllCacheSongIDs.length;
			}
		} else {
			if (mSongs != null) {
				size = mSongs.size();
			}
		}
		return size;
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes made by callers change the
	 * timeline.
	 */
	public ArrayList<Song> getSongs() {
		return mSongs;
	}

	public void setNextSong() {
		// No bounds check here; callers keep the position within 0..getSongCount()-1 before the
		// next read.
		mCurrentSongIdx++;
	}

	public void setNextSongForCycle() {
		// Wraps from the last position to 0; with 5 songs, 4 becomes 0.
		mCurrentSongIdx = (mCurrentSongIdx == getSongCount() - 1) ? 0
				: (mCurrentSongIdx + 1);
	}

	public void setPrevSong() {
		mCurrentSongIdx--;
	}

	public void setPrevSongForCycle() {
		// Wraps from 0 to the last position; with 5 songs, 0 becomes 4, and with no songs the
		// result is -1.
		mCurrentSongIdx = (mCurrentSongIdx == 0) ? getSongCount() - 1
				: (mCurrentSongIdx - 1);
	}

	public void initCurrentSongIndex() {
		mCurrentSongIdx = 0;
	}

	/**
	 * Reports whether a timeline is loaded: ids present in cache mode, or at least one song in
	 * list mode.
	 */
	public boolean getInitSongTimeline() {
		boolean tInit = false;
		if (mIsCache) {
			if (mAllCacheSongIDs != null) {
				tInit = true;
			}
		} else {
			if (mSongs.size() != 0) {
				tInit = true;
			}
		}
		return tInit;
	}

	public MediaBuilder getMediaBuilder() {
		return mMediaBuilder;
	}
}
