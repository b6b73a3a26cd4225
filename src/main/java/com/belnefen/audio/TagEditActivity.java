package com.belnefen.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnefen.model.TagInfoModel;
import com.belnefen.utils.MediaScanUtil;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Shows and edits the ID3 tags of the mp3 file whose path comes in the "key" extra. Save writes
 * the tags into an ID3v2 tag, replaces the file and rescans it so the library shows the new tags.
 */
public class TagEditActivity extends Activity implements View.OnClickListener {

    private String mFilePath;

    private EditText mTitleEdit;
    private EditText mArtistEdit;
    private EditText mAlbumEdit;
    private EditText mGenreEdit;
    private EditText mYearEdit;
    private EditText mTrackEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagedit);

        mFilePath = getIntent().getStringExtra("key");
        TagInfoModel tagInfo = readTagInfo(mFilePath);
        // A file mp3agic cannot read has no tags to edit, so the screen closes at once.
        if (tagInfo == null) {
            showMessage(getString(R.string.tag_edit_noinfo_err));
            finish();
            return;
        }

        mTitleEdit = (EditText) findViewById(R.id.tag_title);
        mArtistEdit = (EditText) findViewById(R.id.tag_artist);
        mAlbumEdit = (EditText) findViewById(R.id.tag_album);
        mGenreEdit = (EditText) findViewById(R.id.tag_genre);
        mYearEdit = (EditText) findViewById(R.id.tag_year);
        mTrackEdit = (EditText) findViewById(R.id.tag_track);

        ((TextView) findViewById(R.id.tag_location)).setText(mFilePath);
        mTitleEdit.setText(tagInfo.title);
        mArtistEdit.setText(tagInfo.artist);
        mAlbumEdit.setText(tagInfo.album);
        mGenreEdit.setText(tagInfo.genre);
        mYearEdit.setText(tagInfo.year);
        mTrackEdit.setText(tagInfo.track);

        ((Button) findViewById(R.id.tag_save)).setOnClickListener(this);
        ((Button) findViewById(R.id.tag_cancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tag_save:
            if (saveTagInfo()) {
                finish();
            }
            break;

        case R.id.tag_cancel:
            finish();
            break;

        default:
            break;
        }
    }

    /**
     * Reads the ID3v2 tag, or the ID3v1 tag when there is no v2 tag. An mp3 without tags gives
     * empty fields; null means the file could not be read.
     */
    private TagInfoModel readTagInfo(String path) {
        try {
            Mp3File mp3file = new Mp3File(path);
            ID3v1 tag = mp3file.hasId3v2Tag() ? mp3file.getId3v2Tag() : mp3file.getId3v1Tag();
            TagInfoModel tagInfo = new TagInfoModel();
            if (tag != null) {
                tagInfo.title = nonNull(tag.getTitle());
                tagInfo.artist = nonNull(tag.getArtist());
                tagInfo.album = nonNull(tag.getAlbum());
                tagInfo.genre = nonNull(tag.getGenreDescription());
                tagInfo.year = nonNull(tag.getYear());
                tagInfo.track = nonNull(tag.getTrack());
            }
            return tagInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * mp3agic only writes to another file, so the tags go into a temp file beside the original,
     * which then replaces it. Returns false when nothing was written.
     */
    private boolean saveTagInfo() {
        // The genre is stored as an ID3v1 genre number, so only names from that list are taken.
        // An empty genre field leaves the genre as it is.
        String genre = mGenreEdit.getText().toString().trim();
        int genreId = -1;
        if (genre.length() > 0) {
            genreId = ID3v1Genres.matchGenreDescription(genre);
            if (genreId < 0) {
                showMessage(getString(R.string.genre_wrong_name));
                return false;
            }
        }

        File file = new File(mFilePath);
        File tempFile = new File(file.getParent(), file.getName() + ".tmp");
        try {
            Mp3File mp3file = new Mp3File(file);
            ID3v2 tag = mp3file.hasId3v2Tag() ? mp3file.getId3v2Tag() : new ID3v24Tag();
            tag.setTitle(mTitleEdit.getText().toString());
            tag.setArtist(mArtistEdit.getText().toString());
            tag.setAlbum(mAlbumEdit.getText().toString());
            tag.setYear(mYearEdit.getText().toString());
            tag.setTrack(mTrackEdit.getText().toString());
            if (genreId >= 0) {
                tag.setGenre(genreId);
            }
            mp3file.setId3v2Tag(tag);
            mp3file.save(tempFile.getPath());
            if (!tempFile.renameTo(file)) {
                throw new Exception("rename failed");
            }
        } catch (Exception e) {
            tempFile.delete();
            showMessage(getString(R.string.tag_save_err));
            return false;
        }

        MediaScanUtil.startScan(getApplicationContext(), file);
        showMessage(getString(R.string.save_complete));
        return true;
    }

    private String nonNull(String value) {
        return (value == null) ? "" : value;
    }

    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
