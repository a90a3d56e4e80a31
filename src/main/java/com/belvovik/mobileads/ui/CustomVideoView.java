/*
 * Plays a video from a URI on a SurfaceView through a MediaPlayer, sizing the view to the video's
 * aspect ratio. currentState follows the player: 0 when idle or released, 1 while preparing, 2
 * prepared, 3 started, 4 paused, 5 completed, -1 on error. targetState records what the caller
 * last asked for, so a start or seekTo made before the player is ready is replayed later. A player
 * is opened only once both a URI and a live surface exist, from setVideoURI or surfaceCreated.
 * onPrepared and surfaceChanged then start playback, and surfaceDestroyed saves the position and
 * releases the player.
 */
package com.belvovik.mobileads.ui;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvovik.mobileads.ProgressTracker;

import java.io.IOException;

public class CustomVideoView extends SurfaceView {
    /**
     * Kept across players: openVideo applies it to each new MediaPlayer, and mute or unmute apply
     * it at once when a player exists.
     */
    public boolean muted;
    public ProgressTracker progressTracker;
    /**
     * Position in ms to seek to once the player can seek, with zero meaning none. seekTo fills it
     * when the player is not yet playable, surfaceDestroyed fills it with the last position, and
     * onPrepared and surfaceChanged use it.
     */
    public int seekWhenPrepared;
    private int audioSessionId;
    private int bufferPercentage;
    /**
     * Installed by start rather than at open, so completion is reported only for playback that was
     * started. It sets both states to 5 and stops progress tracking.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public final void onCompletion(MediaPlayer mediaPlayer) {
            CustomVideoView.this.currentState = 5;
            CustomVideoView.this.targetState = 5;
            if (CustomVideoView.this.playbackListener != null) {
                CustomVideoView.this.playbackListener.onCompletion2();
            }
            if (CustomVideoView.this.progressTracker != null) {
                CustomVideoView.this.progressTracker.stop();
            }
        }
    };
    private int currentState;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnInfoListener infoListenerInternal;
    private PlaybackListener playbackListener;
    MediaPlayer.OnPreparedListener preparedListener;
    private SurfaceHolder surfaceHolder;
    SurfaceHolder.Callback surfaceCallback;
    private int surfaceHeight;
    private int surfaceWidth;
    /**
     * Uses the same numbers as currentState. A value of 3 means the caller wants playback as soon
     * as preparation and surface size allow it.
     */
    private int targetState;
    private Uri videoUri;
    private int videoHeight;
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    private int videoWidth;
    private MediaPlayer player;

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CustomVideoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.surfaceHolder = null;
        this.player = null;
        // Reads the size from the player rather than from the callback arguments. A zero dimension
        // is ignored; otherwise the holder is fixed to the video size and a layout pass is
        // requested so onMeasure refits the aspect ratio.
        this.videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
            public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                CustomVideoView.this.videoWidth = mediaPlayer.getVideoWidth();
                CustomVideoView.this.videoHeight = mediaPlayer.getVideoHeight();
                if (CustomVideoView.this.videoWidth != 0 && CustomVideoView.this.videoHeight != 0) {
                    CustomVideoView.this.getHolder().setFixedSize(CustomVideoView.this.videoWidth, CustomVideoView.this.videoHeight);
                    CustomVideoView.this.requestLayout();
                }
            }
        };
        // onPrepared2 runs before the sizes are read and any pending seek is applied. Playback
        // starts here only if the caller wants it and either the video reports no size or the
        // surface already matches it. Otherwise setFixedSize changes the surface, and
        // surfaceChanged starts playback once the sizes agree.
        this.preparedListener = new MediaPlayer.OnPreparedListener() {
            public final void onPrepared(MediaPlayer mediaPlayer) {
                CustomVideoView.this.currentState = 2;
                if (CustomVideoView.this.playbackListener != null) {
                    CustomVideoView.this.playbackListener.onPrepared2();
                }
                CustomVideoView.this.videoWidth = mediaPlayer.getVideoWidth();
                CustomVideoView.this.videoHeight = mediaPlayer.getVideoHeight();
                int seekToPosition = CustomVideoView.this.seekWhenPrepared;
                // currentState is already 2 at this point, so seekTo seeks immediately and clears
                // the pending value.
                if (seekToPosition != 0) {
                    CustomVideoView.this.seekTo(seekToPosition);
                }
                if (CustomVideoView.this.videoWidth == 0 || CustomVideoView.this.videoHeight == 0) {
                    if (CustomVideoView.this.targetState == 3) {
                        CustomVideoView.this.start();
                    }
                    return;
                }
                CustomVideoView.this.getHolder().setFixedSize(CustomVideoView.this.videoWidth, CustomVideoView.this.videoHeight);
                if (CustomVideoView.this.surfaceWidth == CustomVideoView.this.videoWidth && CustomVideoView.this.surfaceHeight == CustomVideoView.this.videoHeight && CustomVideoView.this.targetState == 3) {
                    CustomVideoView.this.start();
                }
            }
        };
        this.infoListenerInternal = new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                if (CustomVideoView.this.infoListener != null) {
                    CustomVideoView.this.infoListener.onInfo(mediaPlayer, what, extra);
                }
                return true;
            }
        };
        this.errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int frameworkErr, int implErr) {
                Log.d("VideoView", new StringBuilder("Error: ").append(frameworkErr).append(",").append(implErr).toString());
                CustomVideoView.this.currentState = -1;
                CustomVideoView.this.targetState = -1;
                if (CustomVideoView.this.playbackListener != null) {
                    return false;
                }
                return true;
            }
        };
        this.bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            public final void onBufferingUpdate(MediaPlayer mp, int percent) {
                CustomVideoView.this.bufferPercentage = percent;
            }
        };
        this.surfaceCallback = new SurfaceHolder.Callback() {
            // Records the new surface size. Playback starts when a player exists, the caller wants
            // playback and the surface now matches the video size, with any saved seek applied
            // first.
            public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                CustomVideoView.this.surfaceWidth = w;
                CustomVideoView.this.surfaceHeight = h;
                boolean isValidState = CustomVideoView.this.targetState == 3;
                boolean sizeMatches = CustomVideoView.this.videoWidth == w && CustomVideoView.this.videoHeight == h;
                if (CustomVideoView.this.player != null && isValidState && sizeMatches) {
                    if (CustomVideoView.this.seekWhenPrepared != 0) {
                        CustomVideoView.this.seekTo(CustomVideoView.this.seekWhenPrepared);
                    }
                    CustomVideoView.this.start();
                }
            }

            // A new surface is the other trigger for opening the video, so a URI set before the
            // surface existed is opened at this point.
            public final void surfaceCreated(SurfaceHolder holder) {
                CustomVideoView.this.surfaceHolder = holder;
                CustomVideoView.this.openVideo();
            }

            // Saves the current position, or 0 when there is no player, so that a player reopened
            // by the next surfaceCreated seeks back there once prepared. The release also clears
            // targetState, so playback does not start again by itself.
            public final void surfaceDestroyed(SurfaceHolder holder) {
                CustomVideoView.this.surfaceHolder = null;
                int currentPosition;
                if (CustomVideoView.this.player != null) {
                    currentPosition = CustomVideoView.this.player.getCurrentPosition();
                } else {
                    currentPosition = 0;
                }
                CustomVideoView.this.seekWhenPrepared = currentPosition;
                CustomVideoView.this.releasePlayer(true);
            }
        };
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.getHolder().addCallback(this.surfaceCallback);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The view takes focus so that it receives the media keys handled in onKeyDown.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.currentState = 0;
        this.targetState = 0;
    }

    /**
     * Until a video size is known, the default size comes from the measure specs. After that the
     * video's aspect ratio is kept. With both sides exact, the side that is too long is shrunk: a
     * 1920x1080 video in exactly 1000x1000 gives 1920*1000 > 1000*1080, so height becomes
     * 1000*1080/1920 = 562. With one exact side, the other side is derived from it and capped by
     * an AT_MOST limit.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        int widthSize = getDefaultSize(this.videoWidth, widthMeasureSpec);
        int heightSize = getDefaultSize(this.videoHeight, heightMeasureSpec);
        if (this.videoWidth <= 0 || this.videoHeight <= 0) {
            width = widthSize;
            height = heightSize;
        } else {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;
                if (this.videoWidth * heightSize < widthSize * this.videoHeight) {
                    width = (this.videoWidth * heightSize) / this.videoHeight;
                } else if (this.videoWidth * heightSize > widthSize * this.videoHeight) {
                    height = (widthSize * this.videoHeight) / this.videoWidth;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                height = (this.videoHeight * widthSize) / this.videoWidth;
                width = widthSize;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                width = (this.videoWidth * heightSize) / this.videoHeight;
                height = heightSize;
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                }
            } else {
                // With no exact side, the video size is capped by the AT_MOST limits, height first
                // and then width. For example, 1920x1080 under AT_MOST 800x600 becomes 1066x600
                // from the height cap, then 800x450 from the width cap.
                width = this.videoWidth;
                height = this.videoHeight;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = (this.videoWidth * heightSize) / this.videoHeight;
                }
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = (widthSize * this.videoHeight) / this.videoWidth;
                }
            }
        }
        setMeasuredDimension(width, height);
    }

    public CharSequence getAccessibilityClassName() {
        return CustomVideoView.class.getName();
    }

    public void setVideoPath(String path) {
        this.setVideoURI(Uri.parse(path));
    }

    public void setVideoURI(Uri uri) {
        this.setVideoURIInternal(uri);
    }

    /**
     * Clears any pending seek left from an earlier video, then tries to open. Without a surface
     * yet, surfaceCreated opens the video later.
     */
    private void setVideoURIInternal(Uri uri) {
        this.videoUri = uri;
        this.seekWhenPrepared = 0;
        this.openVideo();
        this.requestLayout();
        this.invalidate();
    }

    public void setListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * Does nothing until both a URI and a surface exist. The old player is released with its
     * targetState kept, so a start requested earlier still applies to the new player.
     */
    private void openVideo() {
        if (this.videoUri == null || this.surfaceHolder == null) {
            return;
        }
        this.releasePlayer(false);
        ((AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            // Reuses a session id obtained earlier, for example from getAudioSessionId; otherwise
            // records this player's id for later players.
            this.player = new MediaPlayer();
            if (this.audioSessionId != 0) {
                this.player.setAudioSessionId(this.audioSessionId);
            } else {
                this.audioSessionId = player.getAudioSessionId();
            }
            this.player.setOnPreparedListener(this.preparedListener);
            this.player.setOnVideoSizeChangedListener(this.videoSizeListener);
            this.player.setOnErrorListener(this.errorListener);
            this.player.setOnInfoListener(this.infoListenerInternal);
            this.player.setOnBufferingUpdateListener(this.bufferingListener);
            this.bufferPercentage = 0;
            this.player.setDataSource(this.getContext(), this.videoUri);
            this.player.setDisplay(this.surfaceHolder);
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.player.setScreenOnWhilePlaying(true);
            if (this.muted) {
                this.mute();
            } else {
                this.unmute();
            }
            if (this.progressTracker != null) {
                this.progressTracker.mediaPlayer = this.player;
            }
            this.player.prepareAsync();
            // Preparing: isInPlaybackState stays false until onPrepared moves the state to 2.
            this.currentState = 1;
        } catch (IOException e) {
            Log.w("VideoView", new StringBuilder("Unable to open content: ").append(this.videoUri).toString(), e);
            this.currentState = -1;
            this.targetState = -1;
            this.errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException e) {
            Log.w("VideoView", new StringBuilder("Unable to open content: ").append(this.videoUri).toString(), e);
            this.currentState = -1;
            this.targetState = -1;
            this.errorListener.onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        this.infoListener = onInfoListener;
    }

    /**
     * Resets and releases the player and returns currentState to 0. targetState is cleared only
     * when asked, and audio focus is abandoned. Does nothing when there is no player.
     */
    public final void releasePlayer(boolean isTargetStateReset) {
        if (this.player != null) {
            this.player.reset();
            this.player.release();
            this.player = null;
            this.currentState = 0;
            if (isTargetStateReset) {
                this.targetState = 0;
            }
            ((AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
        }
    }

    /**
     * Touch and trackball events are not consumed, so they go on to other handlers.
     */
    public boolean onTouchEvent(MotionEvent mEvent) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent mEvent) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, volume, menu and call keys are excluded so that they always fall through to the
        // default handling.
        boolean isControlKey = keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
                && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL;
        if (this.isInPlaybackState() && isControlKey) {
            // Headset hook and play/pause toggle playback, play only plays, and stop and pause only
            // pause.
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (this.player.isPlaying()) {
                    this.pause();
                } else {
                    this.start();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (!this.player.isPlaying()) {
                    this.start();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                if (this.player.isPlaying()) {
                    this.pause();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Acts only in a playable state, with a player present and a state other than -1, 0 or 1. In
     * every case targetState becomes 3, so onPrepared or surfaceChanged can start playback later.
     * onPlaybackStart fires only at position 0 or less, so resuming after a pause is not reported
     * as a new start.
     */
    public final void start() {
        if (this.isInPlaybackState()) {
            this.player.start();
            this.player.setOnCompletionListener(this.completionListener);
            this.currentState = 3;
            if (this.playbackListener != null && this.player.getCurrentPosition() <= 0) {
                this.playbackListener.onPlaybackStart();
            }
            if (this.progressTracker != null) {
                // Restarts progress tracking: any running tracking is stopped,
                // lastReportedPosition is reset to -1, and the progress runnable runs again if the
                // tracker has a player.
                ProgressTracker progressTracker = this.progressTracker;
                if (!progressTracker.stopped) {
                    progressTracker.stop();
                }
                progressTracker.lastReportedPosition = -1;
                if (progressTracker.mediaPlayer != null) {
                    progressTracker.stopped = false;
                    progressTracker.progressRunnable.run();
                }
            }
        }
        this.targetState = 3;
    }

    /**
     * Pauses only a player that is playing, and stops progress tracking. targetState becomes 4
     * regardless, so a pause made before preparation keeps onPrepared from starting playback.
     */
    public final void pause() {
        if (this.isInPlaybackState() && this.player.isPlaying()) {
            this.player.pause();
            this.currentState = 4;
            if (this.progressTracker != null) {
                this.progressTracker.stop();
            }
        }
        this.targetState = 4;
    }

    /**
     * Returns -1 when no duration is available yet; getCurrentPosition returns 0 in the same case.
     */
    public int getDuration() {
        if (this.isInPlaybackState()) {
            return this.player.getDuration();
        }
        return -1;
    }

    public int getCurrentPosition() {
        if (this.isInPlaybackState()) {
            return this.player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * When the player is not yet playable, the position is stored and applied later by onPrepared
     * or surfaceChanged. A direct seek clears any stored position.
     */
    public final void seekTo(int msec) {
        if (this.isInPlaybackState()) {
            this.player.seekTo(msec);
            this.seekWhenPrepared = 0;
        } else {
            this.seekWhenPrepared = msec;
        }
    }

    public final boolean isPlaying() {
        return this.isInPlaybackState() && this.player.isPlaying();
    }

    public int getBufferPercentage() {
        if (this.player != null) {
            return this.bufferPercentage;
        }
        return 0;
    }

    /**
     * True in states 2 to 5: the player exists and is neither released, preparing nor in error.
     */
    private boolean isInPlaybackState() {
        return this.player != null && this.currentState != -1 && this.currentState != 0 && this.currentState != 1;
    }

    public int getCurrentState() {
        return this.currentState;
    }

    /**
     * When there is no session id yet, a temporary MediaPlayer is created only to obtain one and
     * is then released. openVideo later assigns that id to the real player.
     */
    public int getAudioSessionId() {
        if (this.audioSessionId == 0) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            this.audioSessionId = mediaPlayer.getAudioSessionId();
            mediaPlayer.release();
        }
        return this.audioSessionId;
    }

    /**
     * Volume is set on both channels, and the flag is kept for the next player that is opened.
     */
    public final void unmute() {
        this.muted = false;
        if (this.player != null) {
            this.player.setVolume(1.0f, 1.0f);
        }
    }

    public final void mute() {
        this.muted = true;
        if (this.player != null) {
            this.player.setVolume(0.0f, 0.0f);
        }
    }

    /**
     * Releases the tracker being replaced and points the new one at the current player, if there
     * is one; openVideo does the same for later players.
     */
    public void setProgressTracker(ProgressTracker progressTracker) {
        if (this.progressTracker != null) {
            this.progressTracker.release();
        }
        this.progressTracker = progressTracker;
        if (this.player != null) {
            this.progressTracker.mediaPlayer = this.player;
        }
    }

    /**
     * onPrepared2 follows preparation, onPlaybackStart follows a start at position 0 or less, and
     * onCompletion2 comes from the completion listener installed by start.
     */
    public interface PlaybackListener {
        void onPrepared2();

        void onCompletion2();

        void onPlaybackStart();
    }
}
