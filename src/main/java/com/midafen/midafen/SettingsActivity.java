/*
 * The settings screen: each button handler does one action. The photo cache is cleared on a worker
 * thread that reports progress through a Handler tied to the UI thread. Logging out asks for
 * confirmation, logs out through the application and restarts the task at MainActivity.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.IntentCompat;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Three actions: show the intro tooltips again, clear the downloaded photo cache, and log out.
 */
public class SettingsActivity extends SherlockActivity {
    /**
     * Created with the activity on the main thread, so it is bound to the main looper and its
     * posts run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onResetTooltipsClick(View view) {
        IntroTooltipsManager.resetTooltips(this);
        // A short toast confirms the reset, since the screen itself doesn't change.
        Toast.makeText(this, getString(R.string.tooltips_reset), Toast.LENGTH_SHORT).show();
    }

    public void onClearPhotoCacheClick(View view) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.clearing_photo_cache));
        // Not cancelable, so the dialog stays up until the worker has finished deleting.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final PhotoFilesManager photoFilesManager = PhotoFilesManager.getInstance(this);

        // Deletion runs off the UI thread, so the dialog can still be redrawn while many files are
        // removed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Progress arrives on this worker, so each update is posted to the UI thread.
                photoFilesManager.deleteAllCachedPhotos(new PhotoFilesManager.DeletionProgressListener() {
                    @Override
                    public void onDeletionProgress(final int deletedCount, final int totalCount) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The total is known only from the listener, so the maximum is set
                                // again with every update. For example, 30 of 120 fills a quarter
                                // of the bar.
                                progressDialog.setMax(totalCount);
                                progressDialog.setProgress(deletedCount);
                            }
                        });
                    }
                });

                // Posted after every progress update on the same Handler, which runs posts in
                // order, so the dismiss always comes last.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        }).start();
    }

    public void onLogOutClick(View view) {
        // Logging out runs only on the positive button; Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_confirmation)
                .setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logOut();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The application logs out before the restart, so the new MainActivity already sees no login.
     */
    private void logOut() {
        ((MidaFenApplication) getApplication()).logout();

        // A fresh task, so no screen of the old session stays on the back stack. MainActivity
        // then finds no login and starts the sign-in flow.
        Intent intent = IntentCompat.makeRestartActivityTask(new ComponentName(this, MainActivity.class));
        startActivity(intent);
        // Also closes this screen in case the restart leaves it running.
        finish();
    }
}
