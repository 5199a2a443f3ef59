/*
 * Shows a compact player bar that mirrors the state of the service's player and can be dragged
 * right to dismiss it. The constructor fills the bar from the service's player, wires click and
 * swipe handling, and starts a background ProgressUpdater. The updater keeps the play/pause icon,
 * title and cover in step with the track every 100 ms. The buttons and the swipe all act on the
 * same shared player object, and each action that starts playback restarts the updater.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SmallPlayer {
	public Activity mActivity;
	public ImageButton btnPlay;
	private ImageView imgCurrentCover;
	private DownloadService downloadservice;
	private TextView tvSongTitle;
	private TextView tvSongAuthor;
	private LinearLayout lvPlayer;
	public ProgressUpdater mUpdater;
	private int xDelta;
	private int marginToCheckRemove;
	/**
	 * Gesture state shared by the two listeners: 0 means idle, so a click opens the full player; 1
	 * means a drag is in progress; 2 means a drag just ended, so the click that follows is
	 * swallowed and the state goes back to 0.
	 */
	private int fromTouch;

	public SmallPlayer(Activity activity, DownloadService service) {
		mActivity = activity;
		downloadservice = service;
		fromTouch = 0;

		lvPlayer = (LinearLayout) activity.findViewById(R.id.lvSmallPlayer);
		lvPlayer.setVisibility(View.VISIBLE);

		btnPlay = (ImageButton) activity.findViewById(R.id.imgSmallPlayStop);
		tvSongTitle = (TextView) activity.findViewById(R.id.tvSmallMp3Title);
		tvSongAuthor = (TextView) activity.findViewById(R.id.tvSmallMp3Author);
		imgCurrentCover = (ImageView) activity.findViewById(R.id.imgSmallCover);

		if (downloadservice.sPlayer.track.isPlaying())
			btnPlay.setBackgroundResource(R.drawable.button_pause_style);
		else
			btnPlay.setBackgroundResource(R.drawable.button_play_style);

		// For type 1 the author line shows the last segment of ServicePlayer.path, and the title
		// has its audio extension removed; otherwise the podcast name is shown and the track name
		// is used as it is.
		if (downloadservice.sPlayer.type == 1) {
			String path = ServicePlayer.path.getPath();
			tvSongAuthor.setText(path.substring(path.lastIndexOf('/') + 1));
			tvSongTitle.setText(Utiles
					.removeAudeoFormat(downloadservice.sPlayer.trackNames
							.get(downloadservice.sPlayer.currentTrack)));

		} else {
			tvSongAuthor.setText(downloadservice.sPlayer.podcastNameForStreaming);
			tvSongTitle.setText(downloadservice.sPlayer.trackNames
					.get(downloadservice.sPlayer.currentTrack));
		}

		imgCurrentCover.setImageDrawable(downloadservice.sPlayer.currentTrackCover);

		mUpdater = new ProgressUpdater();
		startProgress();

		lvPlayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (fromTouch == 0)
					onClickOpenPlayer();
				if (fromTouch == 2)
					fromTouch = 0;
			}

		});
		lvPlayer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch listener runs before the click listener, and it returns false so the
				// click still fires. An ACTION_UP that ends a drag therefore sets the state to 2
				// before onClick sees it.
				if ((event.getActionMasked() == MotionEvent.ACTION_UP && fromTouch == 1)
						|| (event.getActionMasked() == MotionEvent.ACTION_CANCEL && fromTouch == 1)) {
					// Dismiss once the bar has moved at least two thirds of the screen width. For
					// example, with a 1080 px width the threshold is 1080 - 360 = 720 px, and a
					// shorter drag snaps back.
					if (marginToCheckRemove >= Utiles
							.getWidth(activity)
							- Utiles.getWidth(activity) / 3)
						removePlayer();
					else
						snapBack();
					marginToCheckRemove = 0;
					fromTouch = 2;

				} else {
					final int x = (int) event.getRawX();
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) lvPlayer
								.getLayoutParams();
						// Records the finger position relative to the current margin, so that on a
						// move the new margin is x - xDelta.
						xDelta = x - lParams.leftMargin;
						break;
					case MotionEvent.ACTION_MOVE:
						// Only moves that give a positive margin are applied, so the bar can be
						// dragged to the right only.
						if (xDelta < x) {
							fromTouch = 1;
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lvPlayer
									.getLayoutParams();
							marginToCheckRemove = x - xDelta;
							layoutParams.leftMargin = x - xDelta;
							lvPlayer.setLayoutParams(layoutParams);
						}
						break;
					}
					lvPlayer.invalidate();
				}
				return false;
			}
		});
		if (MySingltone.isSmallPlayerAnimation())
			addPlayerAnimation();
	}

	public void onClickOpenPlayer() {
		Intent intent = downloadservice.sPlayer.getPlayerOpenIntent();
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	@SuppressLint("NewApi")
	public void onClickPlay(View view) {
		int id = view.getId();
		switch (id) {

		case R.id.imgSmallPlayPrev: {
			// Argument 0 steps back and 1 (below) steps forward. Each is followed by load, play
			// and a progress restart.
			downloadservice.sPlayer.setTrack(0);
			downloadservice.sPlayer.loadTrack();
			downloadservice.sPlayer.playTrack();
			startProgress();
		}
			break;
		case R.id.imgSmallPlayStop: {
			// isTuning is used as the playing flag: pressing the button either pauses and stops
			// the track and the updater, or starts playback and the updater.
			if (downloadservice.sPlayer.isTuning) {
				downloadservice.sPlayer.isTuning = false;
				btnPlay.setBackgroundResource(R.drawable.button_play_style);
				downloadservice.sPlayer.track.pause();
				stopProgress();
				downloadservice.sPlayer.setNotifactionBarPause();
				downloadservice.sPlayer.stopTrack();
			} else {
				downloadservice.sPlayer.isTuning = true;
				btnPlay.setBackgroundResource(R.drawable.button_pause_style);
				downloadservice.sPlayer.playTrack();
				startProgress();
			}
		}
			break;
		case R.id.imgSmallPlayNext: {
			downloadservice.sPlayer.setTrack(1);
			downloadservice.sPlayer.loadTrack();
			downloadservice.sPlayer.playTrack();
			startProgress();
		}
			break;
		}
	}

	@SuppressLint("NewApi")
	private void startProgress() {
		// An AsyncTask instance can be executed only once, so the old task is cancelled and a new
		// one is created. The thread-pool executor keeps it from queueing behind other tasks on
		// the serial default executor used from Honeycomb onward.
		mUpdater.cancel(true);
		mUpdater = new ProgressUpdater();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				mUpdater.execute();
		} catch (Exception e) {
			Log.v("Thread", "Progress:" + e.getMessage());
		}
	}

	public void stopProgress() {
		try {
			if (mUpdater != null
					&& mUpdater.getStatus() != AsyncTask.Status.FINISHED)
				mUpdater.cancel(true);
		} catch (Exception e) {
			Log.v("Thread", "Progress:" + e.getMessage());
		}

	}

	public void addPlayerAnimation() {
		// Slides the bar from the screen height up to minus its own height over 500 ms. The flag
		// is then cleared so that later constructions skip the animation.
		TranslateAnimation anim = new TranslateAnimation(0, 0,
				Utiles.getHeight(mActivity), -lvPlayer.getHeight());
		anim.setDuration(500);
		lvPlayer.startAnimation(anim);
		MySingltone.setSmallPlayerAnimation(false);
	}

	private void snapBack() {
		if (lvPlayer.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) lvPlayer
					.getLayoutParams();
			final int startValueX = marginLayoutParams.leftMargin;
			lvPlayer.clearAnimation();
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					// Linear blend from the start margin to 0, shaped by the decelerate
					// interpolator. For example, a start of 300 gives 150 at an interpolated time
					// of 0.5.
					final int leftMarginInterpolatedValue = (int) (startValueX + (0 - startValueX)
							* interpolatedTime);
					marginLayoutParams.leftMargin = leftMarginInterpolatedValue;
					marginLayoutParams.rightMargin = -0;
					lvPlayer.requestLayout();
				}
			};
			a.setDuration(200);
			a.setInterpolator(new DecelerateInterpolator());
			lvPlayer.startAnimation(a);
		}
	}

	public void removePlayer() {
		downloadservice.sPlayer.stopPlayer(false);
		lvPlayer.setVisibility(View.GONE);
	}

	public class ProgressUpdater extends AsyncTask<Void, Void, Void> {
		private String songTitle;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Each pass publishes an update every 100 ms until the task is cancelled or the
				// player's track becomes null. Any exception logs a message and ends the task.
				while (downloadservice.sPlayer.track != null) {
					if (!MySingltone.isNextTrack()) {
						songTitle = Utiles
								.removeAudeoFormat(downloadservice.sPlayer.trackNames
										.get(downloadservice.sPlayer.currentTrack));
						if (!isCancelled()) {
							Thread.sleep(100);
							publishProgress();
						} else
							break;
					}
				}
			} catch (Exception e) {
				Log.v("Thread", "" + e.toString());

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// Views are only touched when a value differs from what is already shown, which avoids
			// redundant relayouts on every tick. The play/pause icon is synced only while
			// streaming.
			if (!isCancelled() && !MySingltone.isNextTrack()) {
				// Views are changed here on the UI thread, not in doInBackground.
				if (downloadservice.sPlayer.isStreaming && downloadservice.sPlayer.track != null) {
					if (downloadservice.sPlayer.track.isPlaying()) {
						btnPlay.setBackgroundResource(R.drawable.button_pause_style);
					} else
						btnPlay.setBackgroundResource(R.drawable.button_play_style);
				}
				if (!tvSongTitle.getText().toString().equals(songTitle))
					tvSongTitle.setText(songTitle);
				if (imgCurrentCover.getDrawable() == null)
					imgCurrentCover.setImageDrawable(downloadservice.sPlayer.currentTrackCover);
				else if (!imgCurrentCover.getDrawable().equals(
						downloadservice.sPlayer.currentTrackCover))
					imgCurrentCover
							.setImageDrawable(downloadservice.sPlayer.currentTrackCover);
			}
		}
	}

}
