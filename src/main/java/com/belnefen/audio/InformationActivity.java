/*
 * Builds the information screen by setting one text view to the application label, followed by a
 * space and the version name when the package manager finds this package. A tap on the quick guide
 * entry starts the guide activity.
 */
package com.belnefen.audio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The drawer's information screen: the app's name and version, and the quick guide.
 */
public class InformationActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        PackageManager pm = getPackageManager();
        String appInfo = pm.getApplicationLabel(getApplicationInfo()).toString();
        try {
            // The version is appended only if getPackageInfo returns, so on NameNotFoundException
            // appInfo keeps just the label.
            appInfo += " " + pm.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info only the name is shown.
        }
        ((TextView) findViewById(R.id.about_belnefen)).setText(appInfo);

        findViewById(R.id.quick_guide).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the quick guide view is given this listener, so the default branch does nothing.
        switch (view.getId()) {
        case R.id.quick_guide:
            startActivity(new Intent(this, GuideActivity.class));
            break;

        default:
            break;
        }
    }
}
