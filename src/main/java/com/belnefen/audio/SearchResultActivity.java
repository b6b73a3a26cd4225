package com.belnefen.audio;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.belnefen.adapter.MusicSuggestionAdapter;
import com.belnefen.media.MediaBuilder;
import com.belnefen.service.PlaybackService;

/**
 * The searchable activity the search box submits to. Lists the songs whose title contains the
 * query; a tap queues that song and opens the player.
 */
public class SearchResultActivity extends ListActivity {

    private MusicSuggestionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);

        String query = null;
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        if (query == null) {
            query = "";
        }

        Cursor songCursor = getSongCursor(query);
        // The adapter counts rows per type (artists, albums, songs); only songs are listed here.
        int[] count = new int[]{0, 0, songCursor.getCount()};
        mAdapter = new MusicSuggestionAdapter(this, new MergeCursor(new Cursor[]{songCursor}), count);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.getCursor().close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Song rows give a builder for exeScreen 4: queue in the service and open the player.
        MediaBuilder builder = mAdapter.getSelectedInfo(position);
        PlaybackService.get(getApplicationContext()).addSongs(builder);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    /**
     * Same song query as the search box suggestions: music rows with a data path whose title
     * contains the text.
     */
    private Cursor getSongCursor(String cons) {
        String[] colArray = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
                };
        String selection = MediaStore.Audio.Media.IS_MUSIC + " AND " + "length(" + MediaStore.Audio.Media.DATA + ") AND "
                + MediaStore.Audio.Media.TITLE + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + cons + "%"};
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, colArray, selection,
                selectionArgs, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }
}
