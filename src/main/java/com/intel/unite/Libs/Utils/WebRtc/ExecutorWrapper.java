/*
 * Runs submitted tasks one at a time on a single background thread that every instance shares, and
 * logs a rejected task instead of throwing.
 */
package com.intel.unite.Libs.Utils.WebRtc;

import com.intel.unite.unite4.Utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

class ExecutorWrapper
{
    private static final String TAG = "WebRTCExecutorWrapper";
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable command)
    {
        try {
            executor.execute(command);
        }
        catch (RejectedExecutionException ex){
            Log.e(TAG, "Rejected execution: " + ex.getMessage());
        }
    }

    public void killall()
    {
        // Interrupts running work and drops queued tasks, then installs a fresh executor so later
        // execute calls still run.
        executor.shutdownNow();

        executor = Executors.newSingleThreadExecutor();
    }
}
