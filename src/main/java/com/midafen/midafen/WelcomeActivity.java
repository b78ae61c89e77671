/*
 * Shows a welcome layout whose start button handler is named from the layout. The handler records
 * in the default shared preferences that the screen was seen, then replaces this screen with the
 * main one.
 */
package com.midafen.midafen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * First-run screen. Its button clears the "show welcome screen" flag that MainActivity checks,
 * then opens MainActivity.
 */
public class WelcomeActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    public void onStartClick(View view) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // commit() writes synchronously, so the flag is already stored when MainActivity starts
        // and reads it.
        settings.edit().putBoolean(MainActivity.SHOW_WELCOME_SCREEN_PREF, false).commit();

        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes this screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
