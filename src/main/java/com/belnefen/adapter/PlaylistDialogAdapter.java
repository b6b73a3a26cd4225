package com.belnefen.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belnefen.audio.R;

/**
 * Rows of the playlist picker: each playlist's name, with the playlist id as a Long in the row's
 * tag for the picker's click handler.
 */
public class PlaylistDialogAdapter extends CursorAdapter {

	public PlaylistDialogAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	/** The picker's playlist cursor lives as long as its dialog. */
	public static void closeCursorOnDismiss(Dialog dialog, final Cursor cursor) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (cursor != null)
					cursor.close();
			}
		});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.playlist_dialog_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView name = (TextView) view.findViewById(R.id.tv_main_text);
		name.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
		view.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID))));
	}
}
