/*
 * Plays the Uri given as the starting intent's data in a VideoView, with a MediaController for
 * pausing and seeking. Playback starts as soon as the activity is created.
 */
package com.veldanor.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.veldanor.R;

/**
 * Plays the video given as the intent's data, with playback controls.
 */
public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		VideoView videoView = (VideoView) findViewById(R.id.videoview);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}
}
