/*
 * Runs a listener at a fixed period on a single background thread. pause records when it stopped,
 * and a later start waits only for the rest of the current period, so the phase is kept. stop
 * clears the phase, so the next start waits the initial delay again. Each start builds a new
 * executor, because a shut-down one cannot be reused.
 */
package com.belvovik.mobileads;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RepeatingTimer {
    private final String tag = getClass().getSimpleName();

    public interface TickListener {
        void onTick();
    }

    public final long periodMillis;
    private final long initialDelayMillis;

    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Volatile because the executor thread writes it and callers read it.
     */
    public volatile long lastTickMillis = -1L;
    public long pausedAtMillis = -1L;
    final TickListener listener;

    public RepeatingTimer(TickListener listener, final int periodMillis) {
        this(listener, periodMillis, periodMillis);
    }

    public RepeatingTimer(TickListener listener, final long periodMillis, final long initialDelayMillis) {
        this.listener = listener;
        this.periodMillis = periodMillis;
        this.initialDelayMillis = initialDelayMillis;
    }

    public final void start() {
        // A running timer ignores start. That covers a timer that has ticked, and also one whose
        // first tick is still pending, because start has already set this value above zero.
        if (lastTickMillis > 0 && !executor.isShutdown())
            return;

        // Resume after a pause with the remaining part of the period
        long delay;
        if (lastTickMillis != -1L) {
            // Example: period 1000, last tick at 5000, paused at 5300, so the resumed timer waits
            // 700 ms.
            delay = periodMillis - (pausedAtMillis - lastTickMillis);
        } else {
            //if this is first start
            delay = initialDelayMillis;
        }
        // The next tick comes after delay, so the last tick counts as one period before it.
        lastTickMillis = System.currentTimeMillis() + delay - periodMillis;
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public final void run() {
                lastTickMillis = System.currentTimeMillis();
                // onTick runs on the executor's thread, not on the caller's thread.
                listener.onTick();
            }
        }, delay, periodMillis, TimeUnit.MILLISECONDS);
    }

    public final void stop() {
        executor.shutdownNow();
        lastTickMillis = -1;
    }

    public final void pause() {
        executor.shutdownNow();
        pausedAtMillis = System.currentTimeMillis();
    }
}
