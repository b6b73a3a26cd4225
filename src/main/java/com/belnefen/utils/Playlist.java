/*
 * Static helpers that manage MediaStore audio playlists through a ContentResolver: creating,
 * finding, renaming, deleting and duplicating playlists, and adding, moving, removing and
 * reordering their member rows. The add paths share one pattern. They read a source cursor and, in
 * most of them, skip songs the target already holds. They build one member row per song with
 * getContentValueForInsert or getContentValueForInsertInMedia and give it a rising play order.
 * Then they flush the rows through insertBulkData in batches. Removal goes through deleteBulkData,
 * which turns collected audio ids into one IN clause per batch. Every playlist URI here is on the
 * external volume.
 */
package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.util.SparseIntArray;

import com.belnefen.media.MediaBuilder;
import com.belnefen.model.MediaModel;

import java.util.ArrayList;
import java.util.HashMap;

public class Playlist {
    /**
     * Batch size for saveAsNewPlaylist, copyToPlayList, fileToPlayList, libraryToPlayList and
     * folderToPlayList; pending rows are flushed through insertBulkData each time the list reaches
     * it.
     */
    private static final int BULK_LIMIT_COUNT = 100;
    /**
     * Smaller batch used by moveToPlayList and deleteToPlayList, whose batches also become one
     * deleteBulkData IN clause each.
     */
    private static final int BULK_MIN_LIMIT_COUNT = 50;

    /**
     * Returns the id of a playlist named strName that starts empty. An existing playlist of that
     * name keeps its id but loses all its member rows; otherwise a new playlist row is inserted.
     * duplicatePlaylist and saveAsNewPlaylist rely on this to fill the playlist from scratch.
     */
    public static long createPlaylist(ContentResolver contentResolver, String strName) {

        long nPlaylistID = getPlaylist(contentResolver, strName);

        if (nPlaylistID == -1) {
            ContentValues values = new ContentValues(1);
            values.put(Audio.Playlists.NAME, strName);
            Uri newPlaylistUri = contentResolver.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            // The insert returns the new row's URI, whose last path segment is the numeric
            // playlist id.
            nPlaylistID = Long.parseLong(newPlaylistUri.getLastPathSegment());
        } else {
            // Deleting with no selection removes every member of the existing playlist, so a
            // reused playlist never mixes old and new songs.
            Uri delURI = Audio.Playlists.Members.getContentUri("external", nPlaylistID);
            contentResolver.delete(delURI, null, null);
        }

        return nPlaylistID;
    }

    /**
     * Looks a playlist up by exact name, bound as a selection argument, and returns the id of the
     * first matching row, or -1 when nothing matches or the query yields no cursor.
     */
    public static long getPlaylist(ContentResolver contentResolver, String strName) {
        final String[] ccols = new String[]{Audio.Playlists._ID};

        Cursor cursor = contentResolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, ccols, Audio.Playlists.NAME + "=?", new String[]{strName}, null);

        long lPlaylistID = -1;

        if (cursor != null) {
            if (cursor.moveToNext()) {
                lPlaylistID = cursor.getLong(0);
            }
            cursor.close();
            cursor = null;
        }

        return lPlaylistID;
    }

    /**
     * Inverse of getPlaylist: returns the name of the playlist with the given id, or an empty
     * string when no row matches.
     */
    public static String getPlaylistName(ContentResolver contentResolver, long lPlaylistID) {
        final String[] ccols = new String[]{Audio.Playlists.NAME};

        Cursor cursor = contentResolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, ccols, Audio.Playlists._ID + "=" + lPlaylistID, null, null);

        String strPlaylistName = "";

        if (cursor != null) {
            if (cursor.moveToNext()) {
                strPlaylistName = cursor.getString(0);
            }
            cursor.close();
            cursor = null;
        }

        return strPlaylistName;
    }

    /**
     * Renames a playlist so that no other playlist keeps the new name: a different playlist
     * already called strName is deleted first. When strName already belongs to lPlaylistID itself
     * the ids are equal and nothing is written.
     */
    public static void renamePlaylist(ContentResolver contentResolver, long lPlaylistID, String strName) {
        long lexistPlaylistID = getPlaylist(contentResolver, strName);

        if (lexistPlaylistID != lPlaylistID) {
            if (lexistPlaylistID != -1) {
                deletePlaylist(contentResolver, lexistPlaylistID);
            }
            ContentValues values = new ContentValues(1);
            values.put(Audio.Playlists.NAME, strName);

            contentResolver.update(Audio.Playlists.EXTERNAL_CONTENT_URI, values, Audio.Playlists._ID + "=" + lPlaylistID, null);
        }
    }

    /**
     * Deletes the playlist row by id; an UnsupportedOperationException from the provider is logged
     * and not rethrown, so callers see no failure.
     */
    public static void deletePlaylist(ContentResolver contentResolver, long lPlaylistID) {
        for (int i = 0; i < 1; i++) {
            try {
                final Uri deleteUri = ContentUris.withAppendedId(Audio.Playlists.EXTERNAL_CONTENT_URI, lPlaylistID);
                contentResolver.delete(deleteUri, null, null);
            } catch (UnsupportedOperationException e) {
                Log.e("TEST", e.getMessage(), e);
            }
        }
    }

    /**
     * Removes every member row of the playlist whose audio id equals lSongID, so a song listed
     * twice loses both entries; an UnsupportedOperationException is swallowed without logging.
     */
    public static void deleteSongFromPlaylist(ContentResolver contentResolver, long lPlaylistID, long lSongID) {
        for (int j = 0; j < 1; j++) {
            try {
                final Uri uri = Audio.Playlists.Members.getContentUri("external", lPlaylistID);
                contentResolver.delete(uri, Audio.Playlists.Members.AUDIO_ID + "=" + lSongID, null);
            } catch (UnsupportedOperationException e) {
            }

        }
    }

    /**
     * Copies a playlist under a numbered name. Example: for 'Rock' with existing 'Rock(1)' and
     * 'Rock(3)' the largest suffix found is 3, so 'Rock(4)' is created and every member row of the
     * source, with its play order, is copied into it.
     */
    public static void duplicatePlaylist(ContentResolver contentResolver, long lPlaylistID) {
        /*get Newname*/
        String strPlayName = getPlaylistName(contentResolver, lPlaylistID);

        final String[] ccols = new String[]{Audio.Playlists.NAME};
        // The LIKE pattern name(%) finds earlier numbered copies; each name's suffix is cut out
        // below.
        Cursor cursor = contentResolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, ccols, Audio.Playlists.NAME + " like ?", new String[]{strPlayName + "(%)"}, null);
        int nMaxNum = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String strTempName = cursor.getString(0);
                // Strips the 'name(' prefix and every ')' so only the suffix remains; names whose
                // remainder MediaUtils.isNum rejects do not affect the maximum.
                strTempName = strTempName.replace(strPlayName + "(", "");
                strTempName = strTempName.replace(")", "");
                if (MediaUtils.isNum(strTempName)) {
                    if (Integer.valueOf(strTempName) > nMaxNum) {
                        nMaxNum = Integer.valueOf(strTempName);
                    }
                }
            }
            cursor.close();
        }

        // With no numbered copies nMaxNum stays 0 and the copy is called name(1).
        String strNewPlayName = strPlayName + "(" + (nMaxNum + 1) + ")";
        long lNewPlayID = createPlaylist(contentResolver, strNewPlayName);

        /*copy New*/
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlaylistID);
        final String[] cols = new String[]{
                Audio.Playlists.Members.AUDIO_ID,
                Audio.Playlists.Members.DATA,
                Audio.Playlists.Members.TITLE,
                Audio.Playlists.Members.ALBUM,
                Audio.Playlists.Members.ARTIST,
                Audio.Playlists.Members.ALBUM_ID,
                Audio.Playlists.Members.ARTIST_ID,
                Audio.Playlists.Members.DURATION,
                Audio.Playlists.Members.TRACK,
                Audio.Playlists.Members.PLAY_ORDER
        };

        // Reads the source members in the column order of cols, which the positional getters below
        // depend on.
        cursor = contentResolver.query(playlist, cols, null, null, null);
        if (cursor != null) {
            int nCnt = cursor.getCount();
            if (nCnt > 0) {
                // One ContentValues per member, sized from getCount, so the whole playlist goes in
                // a single bulkInsert rather than in batches.
                ContentValues values[] = new ContentValues[nCnt];

                int nidx = 0;
                while (cursor.moveToNext()) {
                    ContentValues map = new ContentValues(10);

                    map.put(Audio.Playlists.Members.AUDIO_ID, cursor.getLong(0));
                    map.put(Audio.Playlists.Members.DATA, cursor.getString(1));
                    map.put(Audio.Playlists.Members.TITLE, cursor.getString(2));
                    map.put(Audio.Playlists.Members.ALBUM, cursor.getString(3));
                    map.put(Audio.Playlists.Members.ARTIST, cursor.getString(4));
                    map.put(Audio.Playlists.Members.ALBUM_ID, cursor.getLong(5));
                    map.put(Audio.Playlists.Members.ARTIST_ID, cursor.getLong(6));
                    map.put(Audio.Playlists.Members.DURATION, cursor.getLong(7));
                    map.put(Audio.Playlists.Members.TRACK, cursor.getInt(8));
                    // The original play order is kept, so the copy lists the songs in the same
                    // order.
                    map.put(Audio.Playlists.Members.PLAY_ORDER, cursor.getLong(9));

                    values[nidx++] = map;
                }
                contentResolver.bulkInsert(Audio.Playlists.Members.getContentUri("external", lNewPlayID), values);
            }
            cursor.close();
        }
    }

    /**
     * Creates or clears the playlist strNewPlayName and fills it with the rows of pOriginCursor
     * whose id in column strKeyCollectionName is marked true in pmapCheckData. Play orders run 1,
     * 2, 3 in cursor order. The map must hold an entry for every id the cursor yields, since its
     * Boolean is unboxed.
     */
    public static void saveAsNewPlaylist(ContentResolver contentResolver, String strNewPlayName, Cursor pOriginCursor, HashMap<Long, Boolean> pmapCheckData, String strKeyCollectionName) {

        long lNewPlayID = createPlaylist(contentResolver, strNewPlayName);

        ArrayList<ContentValues> arrcontentValue = null;
        if (pOriginCursor != null && pOriginCursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();
            // Taken right after moveToFirst, so this is always the first row; the cursor is
            // returned there after the scan.
            int nPos = pOriginCursor.getPosition();
            int nInsertIdx = 0;
            do {
                Long id = pOriginCursor.getLong(pOriginCursor.getColumnIndex(strKeyCollectionName));
                if (pmapCheckData.get(id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsert(pOriginCursor, strKeyCollectionName, nInsertIdx));
                }

                /*100개가 되면 insert*/
                if (arrcontentValue.size() == BULK_LIMIT_COUNT) {
                    // The list grows by at most one per row, so the equality test catches each
                    // full batch of 100; a fresh list then replaces the flushed one.
                    insertBulkData(contentResolver, arrcontentValue, lNewPlayID);
                    arrcontentValue = new ArrayList<ContentValues>();
                }
            } while (pOriginCursor.moveToNext());

            pOriginCursor.moveToPosition(nPos);
            // Flushes the remainder smaller than a full batch; nothing is inserted when no row was
            // checked.
            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lNewPlayID);
            }
        }
    }

    /**
     * Appends the checked rows of pOriginCursor to an existing playlist, skipping songs it already
     * holds with one membership query per checked row. Play orders continue after the target's: if
     * getMaxPlayOrder returns 6, the first appended row gets 7 because the counter is raised
     * before use. The cursor is returned to its first row afterwards.
     */
    public static void copyToPlayList(ContentResolver contentResolver, long lTargetPlayID, Cursor pOriginCursor, HashMap<Long, Boolean> pmapCheckData, String strKeyCollectionName) {
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lTargetPlayID);
        int nInsertIdx = getMaxPlayOrder(contentResolver, playlist);

        ArrayList<ContentValues> arrcontentValue = null;
        if (pOriginCursor != null && pOriginCursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();
            Long id = 0l;
            int nPos = pOriginCursor.getPosition();
            do {
                id = pOriginCursor.getLong(pOriginCursor.getColumnIndex(strKeyCollectionName));
                if (pmapCheckData.get(id) && !getIsExistPlayList(contentResolver, playlist, id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsert(pOriginCursor, strKeyCollectionName, nInsertIdx));
                }

                /*100개가 되면 insert*/
                if (arrcontentValue.size() == BULK_LIMIT_COUNT) {

                    insertBulkData(contentResolver, arrcontentValue, lTargetPlayID);
                    arrcontentValue = new ArrayList<ContentValues>();
                }
            } while (pOriginCursor.moveToNext());

            pOriginCursor.moveToPosition(nPos);

            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lTargetPlayID);
            }

        }
    }

    /**
     * Returns whether the members URI pUri already holds a row with audio id lID, by checking
     * whether a query filtered on that id returns any rows.
     */
    public static boolean getIsExistPlayList(ContentResolver contentResolver, Uri pUri, long lID) {
        boolean isExist = false;

        String[] projection = new String[]{Audio.Playlists.Members.AUDIO_ID};
        Cursor cursor = contentResolver.query(pUri, projection, Audio.Playlists.Members.AUDIO_ID + "=" + lID, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            isExist = true;
        }

        cursor.close();

        return isExist;
    }

    /**
     * Adds the media-store songs whose file path is in pArrFilePathName to playlist lPlayID,
     * sorted by title key, skipping songs already in it and continuing its play order as
     * copyToPlayList does. Paths without a media-store row add nothing.
     */
    public static void fileToPlayList(ContentResolver contentResolver, long lPlayID, ArrayList<String> pArrFilePathName) {
        final Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] cols = new String[]{
                Audio.Media._ID,
                Audio.Media.DATA,
                Audio.Media.TITLE,
                Audio.Media.ALBUM,
                Audio.Media.ARTIST,
                Audio.Media.ALBUM_ID,
                Audio.Media.ARTIST_ID,
                Audio.Media.DURATION,
                Audio.Media.TRACK
        };

        String strSortOrder = Audio.Media.TITLE_KEY + " " + "ASC" + " ";

        StringBuilder sb = new StringBuilder();
        // Builds DATA IN ('p1','p2',...) from the sanitized paths, quoting each one and adding a
        // comma after all but the last.
        sb.append(Audio.Media.DATA + " IN (");
        for (int i = 0; i < pArrFilePathName.size(); i++) {
            sb.append("'" + MediaUtils.sanitizeMediaPath(pArrFilePathName.get(i)) + "'");
            if (i != pArrFilePathName.size() - 1) {
                sb.append(",");
            }
        }
        sb.append(")");

        Cursor cursor = contentResolver.query(uri, cols, sb.toString(), null, strSortOrder);
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlayID);
        int nInsertIdx = getMaxPlayOrder(contentResolver, playlist);

        ArrayList<ContentValues> arrcontentValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();

            long id = 0;
            do {
                // Song ids here come from the media table's _ID column, so rows are built with
                // getContentValueForInsertInMedia.
                id = cursor.getLong(cursor.getColumnIndex(Audio.Media._ID));
                if (!getIsExistPlayList(contentResolver, playlist, id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsertInMedia(cursor, nInsertIdx));
                }

                /*100개가 되면 insert*/
                if (arrcontentValue.size() == BULK_LIMIT_COUNT) {
                    insertBulkData(contentResolver, arrcontentValue, lPlayID);
                    arrcontentValue = new ArrayList<ContentValues>();
                }

            } while (cursor.moveToNext());

            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lPlayID);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Adds every song matched by the query that MediaUtils.getMediaModel builds from the builder's
     * type, key column, keys and arguments. If the query throws, the stack trace is printed and
     * the playlist is left unchanged. Songs already present are skipped and play orders continue
     * after the current ones.
     */
    public static void libraryToPlayList(ContentResolver contentResolver, long lPlayID, MediaBuilder pBuilder) {
        MediaModel mediaModel = MediaUtils.getMediaModel(pBuilder.getType(), pBuilder.getKeyColumn(),
                pBuilder.getLKey(), pBuilder.getSKey(), pBuilder.getConditionArgs());
        Cursor cursor;
        try {
            cursor = contentResolver.query(mediaModel.uri, mediaModel.projection, mediaModel.condition.toString(), mediaModel.conditionArgs, mediaModel.sortOrder);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlayID);
        int nInsertIdx = getMaxPlayOrder(contentResolver, playlist);

        ArrayList<ContentValues> arrcontentValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();

            long id = 0;
            do {
                // The query's projection must include the media _ID column, because it is read as
                // the audio id.
                id = cursor.getLong(cursor.getColumnIndex(Audio.Media._ID));
                if (!getIsExistPlayList(contentResolver, playlist, id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsertInMedia(cursor, nInsertIdx));
                }

                /*100개가 되면 insert*/
                if (arrcontentValue.size() == BULK_LIMIT_COUNT) {
                    insertBulkData(contentResolver, arrcontentValue, lPlayID);
                    arrcontentValue = new ArrayList<ContentValues>();
                }

            } while (cursor.moveToNext());

            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lPlayID);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Adds every media-store song under the folder pFilePathName, sorted by title key, with the
     * same skip and play order rules as fileToPlayList.
     */
    public static void folderToPlayList(ContentResolver contentResolver, long lPlayID, String pFilePathName) {
        final Uri uri = Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] cols = new String[]{
                Audio.Media._ID,
                Audio.Media.DATA,
                Audio.Media.TITLE,
                Audio.Media.ALBUM,
                Audio.Media.ARTIST,
                Audio.Media.ALBUM_ID,
                Audio.Media.ARTIST_ID,
                Audio.Media.DURATION,
                Audio.Media.TRACK
        };

        String strSortOrder = Audio.Media.TITLE_KEY + " " + "ASC" + " ";

        // The path gets an end slash from addDirEndSlash and a trailing %, so the LIKE prefix
        // match takes files in that folder and in all its subfolders.
        String strSelection = Audio.Media.DATA + " LIKE '" + MediaUtils.addDirEndSlash(MediaUtils.sanitizeMediaPath(pFilePathName)) + "%'";

        Cursor cursor = contentResolver.query(uri, cols, strSelection, null, strSortOrder);
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlayID);
        int nInsertIdx = getMaxPlayOrder(contentResolver, playlist);

        ArrayList<ContentValues> arrcontentValue = null;
        if (cursor != null && cursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();

            long id = 0;
            do {
                id = cursor.getLong(cursor.getColumnIndex(Audio.Media._ID));
                if (!getIsExistPlayList(contentResolver, playlist, id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsertInMedia(cursor, nInsertIdx));
                }

                /*100개가 되면 insert*/
                if (arrcontentValue.size() == BULK_LIMIT_COUNT) {
                    insertBulkData(contentResolver, arrcontentValue, lPlayID);
                    arrcontentValue = new ArrayList<ContentValues>();
                }

            } while (cursor.moveToNext());

            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lPlayID);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Moves the checked rows of pOriginCursor from playlist lOriginPlayID to lTargetPlayID in
     * batches of 50. Each batch is inserted into the target, and then the same audio ids are
     * deleted from the origin. A checked song already in the target is never put in a batch, so it
     * stays in the origin. Unlike copyToPlayList, the cursor is left past its last row.
     */
    public static void moveToPlayList(ContentResolver contentResolver, long lOriginPlayID, long lTargetPlayID, Cursor pOriginCursor, HashMap<Long, Boolean> pmapCheckData, String strKeyCollectionName) {
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lTargetPlayID);
        Uri originPlayList = Audio.Playlists.Members.getContentUri("external", lOriginPlayID);
        int nInsertIdx = getMaxPlayOrder(contentResolver, playlist);

        ArrayList<ContentValues> arrcontentValue = null;
        if (pOriginCursor != null && pOriginCursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();
            Long id = 0l;
            do {
                id = pOriginCursor.getLong(pOriginCursor.getColumnIndex(strKeyCollectionName));
                if (pmapCheckData.get(id) && !getIsExistPlayList(contentResolver, playlist, id)) {
                    nInsertIdx++;
                    arrcontentValue.add(getContentValueForInsert(pOriginCursor, strKeyCollectionName, nInsertIdx));
                }

                /*50개가 되면 insert*/
                if (arrcontentValue.size() == BULK_MIN_LIMIT_COUNT) {
                    insertBulkData(contentResolver, arrcontentValue, lTargetPlayID);
                    // The delete follows the insert for the same batch, and deleteBulkData reads
                    // only AUDIO_ID from each row, so the insert rows double as the delete list.
                    deleteBulkData(contentResolver, arrcontentValue, originPlayList);
                    arrcontentValue = new ArrayList<ContentValues>();
                }

            } while (pOriginCursor.moveToNext());

            if (arrcontentValue.size() > 0) {
                insertBulkData(contentResolver, arrcontentValue, lTargetPlayID);
                deleteBulkData(contentResolver, arrcontentValue, originPlayList);
            }

        }
    }

    /**
     * Removes from playlist lPlayID every song whose id in strKeyCollectionName is checked in
     * pmapCheckData, 50 ids per delete. Each ContentValues carries only AUDIO_ID because
     * deleteBulkData reads nothing else.
     */
    public static void deleteToPlayList(ContentResolver contentResolver, long lPlayID, Cursor pOriginCursor, HashMap<Long, Boolean> pmapCheckData, String strKeyCollectionName) {
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlayID);

        ArrayList<ContentValues> arrcontentValue = null;
        ContentValues values = null;
        if (pOriginCursor != null && pOriginCursor.moveToFirst()) {
            arrcontentValue = new ArrayList<ContentValues>();
            do {
                Long id = pOriginCursor.getLong(pOriginCursor.getColumnIndex(strKeyCollectionName));
                if (pmapCheckData.get(id)) {
                    values = new ContentValues(1);
                    values.put(Audio.Playlists.Members.AUDIO_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(strKeyCollectionName)));
                    arrcontentValue.add(values);
                }

                /* 50개가 되면 delete*/
                if (arrcontentValue.size() == BULK_MIN_LIMIT_COUNT) {
                    deleteBulkData(contentResolver, arrcontentValue, playlist);
                    arrcontentValue = new ArrayList<ContentValues>();
                }

            } while (pOriginCursor.moveToNext());

            if (arrcontentValue.size() > 0) {
                deleteBulkData(contentResolver, arrcontentValue, playlist);
            }

        }
    }

    /**
     * Rewrites play orders one song at a time: each key of pArrSparseIntArray is a new play order
     * and its value is the position in pOriginCursor of the song that receives it. Example: key 3
     * with value 0 moves the cursor to row 0 and sets that song's play order to 3. The cursor must
     * have an AUDIO_ID column and is left on the last position visited.
     */
    public static void changePlaylistOrder(ContentResolver pContentResolver, long lPlayID, Cursor pOriginCursor, SparseIntArray pArrSparseIntArray) {
        Uri playlist = Audio.Playlists.Members.getContentUri("external", lPlayID);

        // One ContentValues is reused; each pass's put overwrites PLAY_ORDER.
        ContentValues values = new ContentValues(1);
        for (int i = 0; i < pArrSparseIntArray.size(); i++) {
            values.put(Audio.Playlists.Members.PLAY_ORDER, pArrSparseIntArray.keyAt(i));
            pOriginCursor.moveToPosition(pArrSparseIntArray.valueAt(i));
            // Rows are matched by audio id, so every entry of the same song in this playlist gets
            // the new order.
            pContentResolver.update(playlist, values, Audio.Playlists.Members.AUDIO_ID + "=" + pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Playlists.Members.AUDIO_ID)), null);
        }
    }

    /**
     * Returns the play order of the last row the unsorted query yields, plus one, or 0 for an
     * empty playlist; callers raise it again before use, so an empty playlist starts at 1.
     */
    public static int getMaxPlayOrder(ContentResolver contentResolver, Uri pUri) {
        String[] projection = new String[]{
                Audio.Playlists.Members.PLAY_ORDER
        };

        Cursor cs = contentResolver.query(pUri, projection, null, null, null);
        int nPlayOrder = 0;

        if (cs.moveToLast()) {
            nPlayOrder = cs.getInt(0) + 1;
        }

        cs.close();

        return nPlayOrder;
    }

    /**
     * Inserts all pending rows into the members of playlist lPlayID in one bulkInsert call.
     */
    public static void insertBulkData(ContentResolver contentResolver, ArrayList<ContentValues> pArrcontentValue, long lPlayID) {
        contentResolver.bulkInsert(Audio.Playlists.Members.getContentUri("external", lPlayID), pArrcontentValue.toArray(new ContentValues[pArrcontentValue.size()]));
    }

    /**
     * Deletes from pPlaylist every member whose audio id is in the list; for example, ids 4 and 9
     * give the clause AUDIO_ID IN ( 4, 9). Each caller passes a non-empty list.
     */
    public static void deleteBulkData(ContentResolver contentResolver, ArrayList<ContentValues> pArrcontentValue, Uri pPlaylist) {
        StringBuilder sb = new StringBuilder();
        sb.append(Audio.Playlists.Members.AUDIO_ID + " IN ( ");
        for (int i = 0; i < pArrcontentValue.size(); i++) {
            sb.append((pArrcontentValue.get(i)).get(Audio.Playlists.Members.AUDIO_ID));
            if (i != pArrcontentValue.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(")");

        contentResolver.delete(pPlaylist, sb.toString(), null);

    }

    /**
     * Builds one member row from the current cursor row. The audio id is read from column
     * pKeyCollectionName, the other fields from the media column names, and nInsertIdx becomes the
     * play order. The cursor must contain each of these columns.
     */
    public static ContentValues getContentValueForInsert(Cursor pOriginCursor, String pKeyCollectionName, int nInsertIdx) {
        ContentValues map = new ContentValues(10);
        map.put(Audio.Playlists.Members.AUDIO_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(pKeyCollectionName)));
        map.put(Audio.Playlists.Members.DATA, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.DATA)));
        map.put(Audio.Playlists.Members.TITLE, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.TITLE)));
        map.put(Audio.Playlists.Members.ALBUM, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.ALBUM)));
        map.put(Audio.Playlists.Members.ARTIST, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.ARTIST)));
        map.put(Audio.Playlists.Members.ALBUM_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.ALBUM_ID)));
        map.put(Audio.Playlists.Members.ARTIST_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.ARTIST_ID)));
        map.put(Audio.Playlists.Members.DURATION, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.DURATION)));
        map.put(Audio.Playlists.Members.TRACK, pOriginCursor.getInt(pOriginCursor.getColumnIndex(Audio.Media.TRACK)));
        map.put(Audio.Playlists.Members.PLAY_ORDER, nInsertIdx);
        return map;
    }

    /**
     * Same as getContentValueForInsert but for media-table cursors, where the audio id is the _ID
     * column.
     */
    public static ContentValues getContentValueForInsertInMedia(Cursor pOriginCursor, int nInsertIdx) {
        ContentValues map = new ContentValues(10);
        map.put(Audio.Playlists.Members.AUDIO_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media._ID)));
        map.put(Audio.Playlists.Members.DATA, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.DATA)));
        map.put(Audio.Playlists.Members.TITLE, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.TITLE)));
        map.put(Audio.Playlists.Members.ALBUM, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.ALBUM)));
        map.put(Audio.Playlists.Members.ARTIST, pOriginCursor.getString(pOriginCursor.getColumnIndex(Audio.Media.ARTIST)));
        map.put(Audio.Playlists.Members.ALBUM_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.ALBUM_ID)));
        map.put(Audio.Playlists.Members.ARTIST_ID, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.ARTIST_ID)));
        map.put(Audio.Playlists.Members.DURATION, pOriginCursor.getLong(pOriginCursor.getColumnIndex(Audio.Media.DURATION)));
        map.put(Audio.Playlists.Members.TRACK, pOriginCursor.getInt(pOriginCursor.getColumnIndex(Audio.Media.TRACK)));
        map.put(Audio.Playlists.Members.PLAY_ORDER, nInsertIdx);
        return map;
    }

}
