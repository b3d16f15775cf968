/*
 * Plays one URI through a MediaPlayer onto a Surface made from this view's SurfaceTexture. Both
 * setVideoURI and onSurfaceTextureAvailable call openVideo, which goes ahead only when both uri
 * and surface are set, so either may come first. currentState tracks what the player has reached
 * and targetState what callers asked for, so a start() before preparation only sets targetState
 * and the prepared callback calls start() again. The prepared and completion callbacks ignore a
 * player that has since been replaced and pass the rest on to the caller's listeners. A destroyed
 * texture releases player and surface, and a new one reopens the uri if one is still set.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.util.Map;

/**
 * A video player drawn into a TextureView, so it can scroll, fade and be clipped like any other
 * view (a list of feed videos). It has the VideoView calls the album uses: set a URI (with
 * request headers), start, stop, ask whether it plays, and the prepared / completion / error
 * listeners, which get the MediaPlayer (e.g. to mute it).
 *
 * The player is opened once both a URI and the view's surface exist; {@link #start()} before the
 * player is prepared starts it as soon as it is.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureVideoView";

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_COMPLETED = 5;

    private Uri uri;
    private Map<String, String> headers;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    /**
     * Only start() sets STATE_PLAYING, and only the callbacks set PREPARED, COMPLETED and ERROR.
     * openVideo and release set PREPARING and IDLE.
     */
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;

    public TextureVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    /** Plays this URI next (headers go with an http request); drops the one playing. */
    public void setVideoURI(Uri uri, Map<String, String> headers) {
        this.uri = uri;
        this.headers = headers;
        // Without a surface yet this does nothing, and onSurfaceTextureAvailable opens the uri
        // once the texture exists.
        openVideo();
        requestLayout();
        invalidate();
    }

    public void start() {
        // Before preparation only targetState is recorded, and preparedListener sees it and calls
        // start again.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    /** Stops and releases the player; a later setVideoURI opens a new one. */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // not prepared yet: release is enough
            }
        }
        release();
        // Clearing uri keeps a later new surface from reopening this video.
        uri = null;
        headers = null;
        targetState = STATE_IDLE;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    private boolean isInPlaybackState() {
        // Prepared, playing and completed count as playback states, the ones in which calling
        // MediaPlayer.start is allowed.
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            return;
        }
        // Any earlier player is reset and released first, so only one exists at a time.
        release();
        MediaPlayer player = new MediaPlayer();
        // Set before the callbacks are registered and prepareAsync runs, so the mp != mediaPlayer
        // checks accept this player and ignore late callbacks from the released one.
        mediaPlayer = player;
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            player.setDataSource(getContext(), uri, headers);
            player.setSurface(surface);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build());
            player.setScreenOnWhilePlaying(true);
            // Preparation ends in preparedListener, which moves the state to STATE_PREPARED.
            currentState = STATE_PREPARING;
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "cannot open " + uri, e);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // Setup failures go through the same handler as playback errors, so the caller's error
            // listener sees them as MEDIA_ERROR_UNKNOWN with extra 0.
            errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset even when there was no player, so isInPlaybackState stays false until a new
        // preparation finishes.
        currentState = STATE_IDLE;
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            currentState = STATE_PREPARED;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // The caller's onPrepared may already have called start() or released the player, and
            // these checks keep start() from running a second time or on null.
            if (targetState == STATE_PLAYING && currentState != STATE_PLAYING && mediaPlayer != null) {
                start();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            currentState = STATE_COMPLETED;
            // COMPLETED still counts as a playback state, so a later start() can run this player
            // again.
            targetState = STATE_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "error " + what + "," + extra + " for " + uri);
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                onErrorListener.onError(mp, what, extra);
            }
            // Handled either way: the player must not also report a completion.
            return true;
        }
    };

    // TextureView.SurfaceTextureListener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Wraps the new texture and opens a uri that was set before the texture existed.
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is released before the Surface it draws into. Returning true lets TextureView
        // release the SurfaceTexture itself.
        release();
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
