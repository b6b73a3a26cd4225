package com.belnefen.audio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Shows the guide picture; a tap on it closes the guide.
 */
public class GuideActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        findViewById(R.id.guide_img).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        finish();
    }
}
