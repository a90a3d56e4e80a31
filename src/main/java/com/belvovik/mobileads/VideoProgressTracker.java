package com.belvovik.mobileads;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Polls a MediaPlayer once a second on the main thread while playback runs: onPlaybackStarted on
 * the first tick, onProgress with each new whole second, onCompleted when the player completes
 * (through completionListener) or complete() is called.
 */
public abstract class VideoProgressTracker {
    public MediaPlayer player;
    public boolean halted = true;
    public int lastProgress = -1;
    public boolean finished;
    private boolean started;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            complete();
        }
    };

    /**
     * One tick; it schedules the next one a second later until the tracker is halted.
     */
    public final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (halted || player == null) {
                return;
            }
            if (!started) {
                started = true;
                onPlaybackStarted();
            }
            int progress = player.getCurrentPosition() / 1000;
            if (progress != lastProgress) {
                lastProgress = progress;
                onProgress(progress);
            }
            if (!halted) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public VideoProgressTracker(MediaPlayer player) {
        this.player = player;
    }

    public abstract void onPlaybackStarted();

    public abstract void onProgress(int progress);

    public abstract void onCompleted();

    public void pause() {
        halted = true;
        handler.removeCallbacks(progressTask);
    }

    public void stop() {
        pause();
    }

    public void release() {
        stop();
        player = null;
    }

    public void complete() {
        stop();
        onCompleted();
    }
}
