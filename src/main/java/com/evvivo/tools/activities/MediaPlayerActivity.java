/*
 * Plays one video full screen with the standard playback controls; the URL comes form-encoded in
 * the "mediaUri" extra, and playback starts as soon as the activity is created.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.net.URLDecoder;

/**
 * Plays the video whose form-encoded URL the "mediaUri" extra holds.
 */
public class MediaPlayerActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // The extra is form-decoded before it is parsed, so both "%20" and "+" become spaces.
        videoView.setVideoURI(Uri.parse(URLDecoder.decode(getIntent().getStringExtra("mediaUri"))));
        videoView.start();
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

}
