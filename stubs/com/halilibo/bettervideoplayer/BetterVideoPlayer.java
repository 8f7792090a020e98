/*
 * Stand-in for the BetterVideoPlayer library's view, which no registry serves: a FrameLayout that
 * hands the playing to android.media.MediaPlayer and reports to its BetterVideoCallback. It has
 * the members that the app calls and no controls of its own.
 */
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BetterVideoPlayer extends FrameLayout implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {

    private MediaPlayer player;
    private BetterVideoCallback callback;
    private boolean autoPlay, prepared;

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The stand-in has one loading look, so the style is not kept. */
    public void setLoadingStyle(int style) {
    }

    /** Sets the source and prepares it in the background; a failure is reported as NOT_READY. */
    public void setSource(Uri source) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnErrorListener(this);
        }
        try {
            player.setDataSource(getContext(), source);
            callback.onPreparing(this);
            player.prepareAsync();
        } catch (Exception e) {
            callback.onError(this, new Exception("NOT_READY", e));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        callback.onPrepared(this);
        if (autoPlay) {
            mp.start();
            callback.onStarted(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callback.onCompletion(this);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callback.onBuffering(percent);
    }

    /** Before the source is prepared an error means it is not ready; later it is a playing error. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        callback.onError(this, new Exception(prepared ? "MEDIA_ERROR_" + what : "NOT_READY"));
        return true;
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
            callback.onPaused(this);
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    /** Clears the source so that a new one can be set. */
    public void reset() {
        if (player != null) {
            player.reset();
            prepared = false;
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
            prepared = false;
        }
    }
}
