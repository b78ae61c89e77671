/*
 * Builds the about screen: onCreate reads the installed package's version name into the version
 * text. The action bar's home button, handled in onOptionsItemSelected, closes the screen.
 */
package com.midafen.midafen;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Shows the app name and its version name.
 */
public class AboutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The two calls together show the up arrow and make it clickable, so taps on it arrive in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.about));

        String versionName;
        try {
            // Flags 0 asks for no extra package data; only versionName is read from the result.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
            throw new RuntimeException(e);
        }

        TextView versionTextView = (TextView) findViewById(R.id.aboutVersion);
        // about_version is a format string that takes the version name as its argument.
        versionTextView.setText(getString(R.string.about_version, versionName));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this activity instead of starting a parent, so whatever screen
            // opened it shows again.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
