/*
 * A single daemon thread holds one pending finish task. onActivity replaces that task with a fresh
 * five-minute one. shutdown cancels the task and stops the thread, after which the executor
 * rejects any further scheduling.
 */
package com.torvetor.fdt.solofdt.view.zxing.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scan screen after five minutes without a scan; each onActivity starts the spell anew.
 */
public final class InactivityTimer {
    private static final long INACTIVITY_MINUTES = 5;

    private final Activity activity;
    /**
     * The thread is a daemon, so the timer never keeps the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "inactivity");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> finishFuture;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        cancel();
        // finish runs on the UI thread, not on the timer thread.
        finishFuture = executor.schedule(() -> activity.runOnUiThread(activity::finish), INACTIVITY_MINUTES, TimeUnit.MINUTES);
    }

    private void cancel() {
        if (finishFuture != null) {
            finishFuture.cancel(true);
        }
    }

    public void shutdown() {
        cancel();
        executor.shutdownNow();
    }
}
