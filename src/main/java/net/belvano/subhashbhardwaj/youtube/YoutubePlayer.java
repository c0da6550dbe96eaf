/*
 * Plays one YouTube video, switching between portrait and landscape as the player enters and
 * leaves fullscreen. onCreate reads the video id and the system auto-rotate setting, then starts
 * player initialization. onInitializationSuccess keeps the player, registers this activity for
 * fullscreen callbacks and cues the video.
 */
package net.belvano.subhashbhardwaj.youtube;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayerView;

import net.belvano.subhashbhardwaj.R;

public class YoutubePlayer extends YouTubeFailureRecoveryActivity implements
		OnFullscreenListener {

	/**
	 * Before Gingerbread the sensor-based portrait value is unavailable, so fixed portrait is
	 * used.
	 */
	@SuppressLint("InlinedApi")
	private static final int normalOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

	/**
	 * The same API-level choice, for landscape.
	 */
	@SuppressLint("InlinedApi")
	private static final int fullscreenOrientation = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	private String videoId;
	private YouTubePlayer player = null;
	/**
	 * Read from the system setting in onCreate and used once the player is ready.
	 */
	private boolean rotationEnabled = false;

	@Override
	protected YouTubePlayer.Provider getYouTubePlayerProvider() {
		return (YouTubePlayerView) findViewById(R.id.youtubet_player_view);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The player is null until initialization succeeds, so rotating before then changes
		// nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& player != null)
			player.setFullscreen(true);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				&& player != null)
			player.setFullscreen(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.youtub_player);
		// This is null when the intent has no such extra.
		videoId = getIntent().getStringExtra("contentsId");
		// If the setting is missing it defaults to 0, so rotation counts as off.
		rotationEnabled = 1 == Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
		((YouTubePlayerView) findViewById(R.id.youtubet_player_view))
				.initialize("YOUR_YOUTUBE_API_KEY",
						YoutubePlayer.this);
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
		// Entering fullscreen locks landscape and leaving it returns to portrait.
		if (isFullscreen)
			setRequestedOrientation(fullscreenOrientation);
		else
			setRequestedOrientation(normalOrientation);

	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider,
			YouTubePlayer youtubePlayer, boolean wasRestored) {
		player = youtubePlayer;
		player.setOnFullscreenListener(this);
		// Only with auto-rotate on does landscape force fullscreen. Both branches make the
		// activity handle layout, orientation and system UI itself.
		if (rotationEnabled)
			player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE
					| YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT
					| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION
					| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
		else
			player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT
					| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION
					| YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);

		// A restored player keeps its video, so cueing is skipped. cueVideo loads without starting
		// playback.
		if (!wasRestored) {
			player.cueVideo(videoId);
		}
	}

}
