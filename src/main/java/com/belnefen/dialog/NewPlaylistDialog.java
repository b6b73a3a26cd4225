/*
 * Asks for a playlist name and lets the caller read back whether the user confirmed, the typed
 * text and an id fixed at construction. The Create button is enabled only while the field holds at
 * least one character. A non-null title is prefilled, and a null title starts with the button
 * disabled. Both buttons dismiss the dialog, so callers read isAccepted and getText once it has
 * been dismissed.
 */
package com.belnefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belnefen.audio.R;

public class NewPlaylistDialog extends Dialog implements TextWatcher, View.OnClickListener {
    
    private String mTitle;
    private Button mPositiveBtn;
    private EditText mText;
    private boolean mAccepted = false;
    private long mId;
    
    public NewPlaylistDialog(Context context, String title, long id) {
        super(context);
        mTitle = title;
        mId = id;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        // The dialog opens focused on the name field, so the keyboard is shown at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(R.layout.new_playlist_dialog);
        setTitle(R.string.choose_playlist_name);
        mPositiveBtn = (Button) findViewById(R.id.create);
        mPositiveBtn.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        mText = (EditText) findViewById(R.id.playlist_name);
        mText.addTextChangedListener(this);
        mText.requestFocus();
        if (mTitle == null) {
            mPositiveBtn.setEnabled(false);
        } else {
            mText.setText(mTitle);
        }
    }

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
		case R.id.create:
			// There is no break here: Create sets mAccepted and then falls through to the same
			// dismiss as Cancel.
			mAccepted = true;
		case R.id.cancel:
			dismiss();
			break;
		}
	}
	
    public void afterTextChanged(Editable s) { }

	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	public void onTextChanged(CharSequence text, int start, int before, int count) {
		String inputTxt = text.toString();
		// Runs on every edit, so clearing the field disables Create again and typing a character
		// re-enables it.
		if(inputTxt != null && inputTxt.length() > 0){
			mPositiveBtn.setEnabled(true);
		}else{
			mPositiveBtn.setEnabled(false);
		}
        
	}

	public boolean isAccepted(){
		return mAccepted;
	}
	
	public long getId(){
		return mId;
	}
	
	public String getText() {

        return mText.getText().toString();

    }
}
