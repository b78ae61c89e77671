/*
 * Runs call() on a background executor and hands its outcome to callbacks posted to a Handler, so
 * they run on that handler's thread. Each run posts onPrepare, then exactly one of onResult,
 * onCancel or onException, then onCompletion, and the handler runs them in that order. Cancelling
 * only sets a flag: call() keeps running, and its result is routed to onCancel.
 */
package com.midafen.midafen;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AsyncTask<T> implements Callable<T> {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncTask.class.getSimpleName());
    /**
     * Shared by every task started with execute(); at most four call() bodies run at once and the
     * rest wait in the queue.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(4);
    private volatile boolean cancelled = false;
    private final Handler handler;

    public AsyncTask(Handler handler) {
        // new Handler() binds to the constructing thread's Looper, so the no-argument form needs a
        // thread that has one, such as the main thread.
        this.handler = (handler == null) ? new Handler() : handler;
    }

    public AsyncTask() {
        this(null);
    }

    public final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void execute() {
        execute(EXECUTOR);
    }

    public final void execute(final Executor executor) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // onPrepare is posted, not awaited, so call() may already be running when
                // onPrepare executes.
                fireOnPrepare();
                try {
                    T result = call();
                    // The flag is read only after call() returns; a cancel after this check still
                    // gives onResult, and an exception gives onException whether or not the task
                    // was cancelled.
                    if (!cancelled) {
                        fireOnResult(result);
                    } else {
                        fireOnCancel(result);
                    }
                } catch (Exception e) {
                    fireOnException(e);
                }
                fireOnCompletion();
            }
        });
    }

    private void fireOnPrepare() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPrepare();
            }
        });
    }

    private void fireOnResult(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResult(result);
            }
        });
    }

    private void fireOnCancel(final T result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCancel(result);
            }
        });
    }

    private void fireOnException(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onException(e);
            }
        });
    }

    private void fireOnCompletion() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCompletion();
            }
        });
    }

    public void onPrepare() {
    }

    @Override
    public abstract T call() throws Exception;

    public abstract void onResult(T result);

    public void onCancel(T result) {
    }

    public void onException(Exception e) {
        LOG.error("Error occurred", e);
    }

    public void onCompletion() {
    }
}
