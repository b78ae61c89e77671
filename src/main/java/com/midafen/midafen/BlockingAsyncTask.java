/*
 * Extends AsyncTask with a progress dialog that is shown while the task runs and whose Cancel
 * button sets the task's cancelled flag.
 */
package com.midafen.midafen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public abstract class BlockingAsyncTask<T> extends AsyncTask<T> {
    private ProgressDialog progressDialog;

    public BlockingAsyncTask(Context context, String progressMessage) {
        this(context, null, progressMessage);
    }

    public BlockingAsyncTask(Context context, Handler handler, String progressMessage) {
        super(handler);
        createDialog(context, progressMessage);
    }

    private void createDialog(Context context, String progressMessage) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(progressMessage);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only sets the flag; the running call() continues, and its result goes to
                        // onCancel.
                        cancel();
                    }
                });
    }

    public void setProgressMessage(String message) {
        progressDialog.setMessage(message);
    }

    @Override
    public void onPrepare() {
        // Subclasses overriding onPrepare or onCompletion must call super, or the dialog is never
        // shown or never dismissed.
        progressDialog.show();
    }

    @Override
    public void onCompletion() {
        progressDialog.dismiss();
    }
}
