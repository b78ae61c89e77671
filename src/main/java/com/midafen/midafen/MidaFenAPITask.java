/*
 * runTask adds a headless task fragment and a ProgressDialogFragment under one random tag.
 * onCreate starts a worker thread for TaskDescription.run, and the outcome is posted back to the
 * main thread, which marks the task finished and tries to deliver it. onResume tries again, so the
 * result arrives once both the work is done and the activity is resumed. Delivery happens once: it
 * dismisses the progress dialog, removes the fragment, then shows an error dialog or calls
 * onTaskComplete.
 */
package com.midafen.midafen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.midafen.shotvibelib.APIException;

import java.util.UUID;

/**
 * Runs a blocking API call off the UI thread while a progress dialog shows.
 *
 * The work is held by a retained headless Fragment, so it survives the activity being recreated.
 * The result goes to the activity that is current (and resumed) when the work ends, or as soon as
 * one is resumed again.
 */
public class MidaFenAPITask<T> extends Fragment {
    public interface TaskDescription<T> {
        /**
         * Runs on a background thread.
         */
        T run() throws APIException;

        /**
         * Runs on the UI thread, only when run() did not throw.
         */
        void onTaskComplete(FragmentActivity owningActivity, T result);
    }

    private static final String TAG_PREFIX = "MidaFenAPITask:";
    private static final String PROGRESS_TAG_SUFFIX = ":progress";
    private static final String ERROR_TAG_SUFFIX = ":error";

    public static <T> void runTask(FragmentActivity owner, TaskDescription<T> task) {
        MidaFenAPITask<T> taskFragment = new MidaFenAPITask<T>();
        taskFragment.mTask = task;

        // A random tag lets several tasks run at once; the progress and error dialogs use it as
        // their prefix, so finishTask can find the matching dialog.
        String tag = TAG_PREFIX + UUID.randomUUID().toString();

        // commitAllowingStateLoss lets the task start even after the owner has saved its state,
        // and the commit does not throw.
        owner.getSupportFragmentManager().beginTransaction()
                .add(taskFragment, tag)
                .add(new ProgressDialogFragment(), tag + PROGRESS_TAG_SUFFIX)
                .commitAllowingStateLoss();
    }

    /**
     * Kept only in memory and never saved to a Bundle, so it is null in a fragment recreated after
     * the process died.
     */
    private TaskDescription<T> mTask;

    // Written by the worker, read on the UI thread after the completion post
    private volatile boolean mFinished = false;
    private volatile T mResult;
    private volatile APIException mError;

    /**
     * Touched only on the UI thread. It stops a second delivery when both the completion post and
     * a later onResume reach deliverResult.
     */
    private boolean mDelivered = false;

    public MidaFenAPITask() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mTask and the result fields across activity recreation, so the
        // worker writes into the same object that delivers them.
        setRetainInstance(true);

        // A fragment recreated after the process died has no task left to run
        if (mTask == null) {
            return;
        }

        // A local copy, so the worker thread never reads the fragment's field.
        final TaskDescription<T> task = mTask;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mResult = task.run();
                } catch (APIException e) {
                    mError = e;
                }

                // Posted after success and after an APIException alike, so either outcome reaches
                // deliverResult.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the UI thread after the worker has written mResult or mError, so
                        // deliverResult sees both together.
                        mFinished = true;
                        deliverResult();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTask == null) {
            // A fragment restored with no task removes itself and any progress dialog left under
            // its tag.
            finishTask();
            return;
        }

        deliverResult();
    }

    /**
     * Hands the result to the current activity, once the work is done and the activity resumed.
     */
    private void deliverResult() {
        // Example: if the work ends while the activity is paused, isResumed() is false and this
        // returns; the next onResume delivers.
        if (!mFinished || mDelivered || !isResumed()) {
            return;
        }
        mDelivered = true;

        // Taken before finishTask removes this fragment.
        FragmentActivity activity = getActivity();

        finishTask();

        if (mError != null) {
            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(mError.getMessage());
            // Shown by the activity's fragment manager, with the tag plus ":error", because this
            // fragment is being removed.
            errorDialog.show(activity.getSupportFragmentManager(), getTag() + ERROR_TAG_SUFFIX);
        } else {
            mTask.onTaskComplete(activity, mResult);
        }
    }

    /**
     * Removes the progress dialog and this fragment.
     */
    private void finishTask() {
        FragmentManager fragmentManager = getFragmentManager();

        DialogFragment progressDialog = (DialogFragment) fragmentManager.findFragmentByTag(getTag() + PROGRESS_TAG_SUFFIX);
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }

        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    public static class ProgressDialogFragment extends DialogFragment {
        public ProgressDialogFragment() {
            // Not cancelable, so the user cannot close it while the work runs; only finishTask
            // dismisses it.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage("Please wait...");
            return dialog;
        }
    }

    public static class ErrorDialogFragment extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialogFragment newInstance(String message) {
            ErrorDialogFragment fragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Error");
            builder.setMessage(getArguments().getString(ARG_MESSAGE));
            builder.setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }
    }
}
