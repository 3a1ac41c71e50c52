package de.syrero.android.mindleak.util;

import android.os.AsyncTask;

/**
 * AsyncTask with the app's two ways of running: start queues the task on the shared serial
 * executor, executeParallel runs it on the thread pool next to other tasks.
 */
public abstract class BackgroundTask<P, Q, R> extends AsyncTask<P, Q, R>
{
    @SafeVarargs
    public final void start (P... params)
    {
        execute (params);
    }

    /**
     * Throws RejectedExecutionException when the pool takes no more tasks. Takes the params like
     * start, so the array handed to doInBackground has the caller's type.
     */
    @SafeVarargs
    public final void executeParallel (P... params)
    {
        executeOnExecutor (THREAD_POOL_EXECUTOR, params);
    }
}
