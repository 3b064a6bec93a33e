/*
 * A small background runner: execute calls onPreExecute on the calling thread, starts a new Thread
 * for doInBackground and posts its result to a Handler on the main looper. There onPostExecute
 * runs, unless cancel was called first. mCancelled is the one field read and written across
 * threads.
 */
package com.galnovio.freshface.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a thread of its own and hands the result to onPostExecute on the main
 * thread. Each task gets its own thread, so a long download does not hold up other tasks.
 * execute must be called on the main thread, which also runs onPreExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that a cancel made on any thread is seen by the main-thread Runnable.
     */
    private volatile boolean mCancelled;

    private Thread mThread;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        mThread = new Thread() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                sHandler.post(new Runnable() {
                    public void run() {
                        // A cancelled task does not deliver its result.
                        if (!mCancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        };
        mThread.start();
        return this;
    }

    /**
     * Always returns true. interrupt only sets the thread's flag, so doInBackground still returns
     * unless it reacts to interruption, and its result is then dropped.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        if (mayInterruptIfRunning && mThread != null) {
            mThread.interrupt();
        }
        return true;
    }
}
