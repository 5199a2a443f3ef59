/*
 * Builds its whole screen from a single VideoView with a MediaController and starts playback at
 * once. The incoming extras Bundle is kept in mBundle so that onBackPressed can pass it on.
 */
package org.talvitec.upods;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a downloaded video (extra "path") in a VideoView; back returns to the episode list with
 * extra "bundle", as ActivityPlayer does.
 */
public class ActivityVideoPlayer extends Activity {

	private Bundle mBundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "bundle" extra is required: onBackPressed uses mBundle without a null check.
		mBundle = getIntent().getExtras().getBundle("bundle");
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("path")));
		videoView.start();
	}

	@Override
	public void onBackPressed() {
		MySingltone.setVideoFlag(false);
		// When the bundle has no "cover" parcelable, fromPlayers=true is added. With a cover
		// present, the bundle is passed on unchanged.
		if (mBundle.getParcelable("cover") == null) {
			mBundle.putBoolean("fromPlayers", true);
		}
		Intent mainIntent = new Intent(this, ActivityEpisods.class);
		mainIntent.putExtras(mBundle);
		startActivity(mainIntent);
		finish();
	}
}
