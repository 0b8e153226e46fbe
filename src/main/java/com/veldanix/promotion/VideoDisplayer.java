package com.veldanix.promotion;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays one video file on a surface with a MediaPlayer.
 */
public class VideoDisplayer {
    private final String videoPath;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    // touches no file: the player is made in SetupMediaPlayer; the activity is the host's
    public VideoDisplayer(String _videoPath, Activity _activity) {
        videoPath = _videoPath;
    }

    //makes the player on the video file; with setUpScreenRatio the video keeps its aspect on the surface
    public void SetupMediaPlayer(boolean setUpScreenRatio) throws IOException {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(videoPath);
        if (setUpScreenRatio) {
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
    }

    //the player draws on the surface until it is released, and the surface with it
    public void SquareSetup(Surface _surface) {
        surface = _surface;
        mediaPlayer.setSurface(_surface);
    }

    //prepares the player in the background; the listener gets it once prepared, and starts it
    public void PrepareAndStartMediaPlayer(MediaPlayer.OnPreparedListener _onPreparedListener) {
        mediaPlayer.setOnPreparedListener(_onPreparedListener);
        mediaPlayer.prepareAsync();
    }

    // safe to call again, or before any setup
    public void ReleaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) surface.release();
    }
}
