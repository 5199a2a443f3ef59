/*
 * Hosts the podcast player screen, which plays either a downloaded episode file or a list of
 * streamed episodes through the bound DownloadService and its sPlayer. onCreate reads the launch
 * extras, starts the service and binds to it, and everything else waits for onServiceConnected,
 * which may create the player and then calls initialization to build the views and the sliding
 * playlist menu. A ProgressUpdater background task polls sPlayer's track, and its UI callback
 * refreshes time, seek bar, title, cover and playlist highlight. The buttons, playlist clicks and
 * seek bar drags restart or stop that task through startProgress and stopProgress, which share the
 * static mUpdater.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.ArrayList;

public class ActivityPlayer extends SherlockFragmentActivity implements
		ServiceConnection, SeekBar.OnSeekBarChangeListener {

	/**
	 * True only when the launch extras carry isStreeming true; otherwise path holds the local
	 * episode path instead.
	 */
	private boolean isStreeming;
	private ImageView imgCurrentCover;
	/**
	 * Episode title from the launch extras, matched against sPlayer.trackNames to find the
	 * starting position.
	 */
	private String currentTrack;
	private int currentTrackPosition;
	private DownloadServiceBinder playerBinder;
	private DownloadService downloadService;
	private TimeConverter timeConverter;
	private boolean seekBarIsActive;
	/**
	 * Static so stopProgress can be static; each startProgress replaces it after cancelling the
	 * previous task.
	 */
	public static ProgressUpdater mUpdater;
	public ImageButton btnPlay;
	private SlidingMenu menu;
	/**
	 * Set from bindService's result and cleared in onDestroy, which uses it to decide whether to
	 * unbind.
	 */
	private boolean mBound;
	private TextView tvProgress, tvSongTitle, tvSongAuthor, tvFullDuration;
	private String path;
	private SeekBar seekBarProgress;
	/**
	 * Nested bundle from the launch intent, handed to playerCreater and passed back to the
	 * episodes screen on back press.
	 */
	private Bundle mBundle;
	public PlayListAdapter adapter;
	/**
	 * Blinking fade set on the time label while paused and on the current playlist row.
	 */
	private Animation anim;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		seekBarProgress = (SeekBar) findViewById(R.id.pbMp3Progress);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			seekBarProgress.setThumb(getResources().getDrawable(
					R.drawable.seek_handler_style));
		}
		// Assumes the launching intent always has extras; a null extras object would throw here.
		mBundle = getIntent().getExtras().getBundle("bundle");
		if (getIntent().getExtras().getBoolean("isFromNotification")) {
			MySingltone.setPlayIsStarted(true);
		}
		currentTrack = getIntent().getExtras().getString("episodTitle");
		if (getIntent().getExtras().getBoolean("isStreeming"))
			isStreeming = getIntent().getExtras().getBoolean("isStreeming");
		else
			path = getIntent().getExtras().getString("path");
		// The service is started before binding because bind passes no BIND_AUTO_CREATE flag, so
		// binding alone would not create it.
		startService();
		bind();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Called only from onServiceConnected, after downloadService and imgCurrentCover are set; both
	 * are used here without null checks.
	 */
	public void initialization() {
		// Fades from transparent to opaque over 300 ms and then reverses forever, which gives the
		// blink.
		anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		menu = new SlidingMenu(getApplicationContext());
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.setSecondaryMenu(R.layout.menu_frame_two);
		menu.setMode(SlidingMenu.LEFT);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		// The playlist fragment gets the service and menu before it is committed, because its
		// onActivityCreated reads them.
		MenuPlayListCreater mPlayList = new MenuPlayListCreater();
		mPlayList.myConstructor(downloadService);
		mPlayList.menu = menu;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mPlayList).commit();
		timeConverter = new TimeConverter();
		seekBarIsActive = false;
		btnPlay = (ImageButton) findViewById(R.id.imgPlayStop);
		btnPlay.setBackgroundResource(R.drawable.button_play_style);
		tvProgress = (TextView) findViewById(R.id.tvMp3Time);
		tvSongTitle = (TextView) findViewById(R.id.tvMp3Title);
		tvSongAuthor = (TextView) findViewById(R.id.tvMp3Author);
		// For a local file the author line shows the text after the last '/', so
		// "/sdcard/pods/show" gives "show".
		if (!isStreeming) {
			tvSongAuthor.setText(path.substring(path.lastIndexOf('/') + 1));
		} else
			tvSongAuthor
					.setText(downloadService.sPlayer.podcastNameForStreaming);
		tvFullDuration = (TextView) findViewById(R.id.tvMp3TimeAll);
		// With a maximum of 100 the seek bar progress is a percentage of the track length.
		seekBarProgress.setMax(100);
		seekBarProgress.setOnSeekBarChangeListener(this);
		mUpdater = new ProgressUpdater();

		// Three cases: playback not yet started, so start it; already playing, so show pause and
		// resume polling; otherwise paused, so show the frozen position once.
		if (!MySingltone.isPlayStarted()) {
			btnPlay.setBackgroundResource(R.drawable.button_pause_style);
			currentTrackPosition = Utiles.getTrackPosition(
					downloadService.sPlayer.trackNames, currentTrack); 
			if (isStreeming) {
				downloadService.sPlayer.track.setmSeekBar(seekBarProgress);
				tvSongTitle.setText(currentTrack);
				imgCurrentCover.setImageDrawable(downloadService.sPlayer.currentTrackCover);
			}
			// A negative match from getTrackPosition falls back to the first track.
			if (currentTrackPosition < 0)
				currentTrackPosition = 0;
			if (!isStreeming) {
				// onClickPlay treats isTuning true as the playing state, so it is set before
				// playTrack.
				downloadService.sPlayer.isTuning = true;
				downloadService.sPlayer.playTrack();
			}
			startProgress();
			MySingltone.setPlayIsStarted(true);
		} else if (downloadService.sPlayer.track.isPlaying()) {
			btnPlay.setBackgroundResource(R.drawable.button_pause_style);
			startProgress();
		} else {
			tvSongTitle.setText(Utiles
					.removeAudeoFormat(downloadService.sPlayer.trackNames
							.get(downloadService.sPlayer.currentTrack)));
			// Times are read only from a prepared media player; otherwise the labels keep their
			// layout values.
			if (downloadService.sPlayer.track.isPrepared) {
				long totalDuration = downloadService.sPlayer.track.mediaPlayer
						.getDuration();
				long currentDuration = downloadService.sPlayer.track.mediaPlayer
						.getCurrentPosition();
				seekBarProgress.setProgress(timeConverter.getProgressPercentage(
						currentDuration, totalDuration));
				tvProgress.setText("" + timeConverter.milliSecondsToTimer(currentDuration));
				tvFullDuration.setText("" + timeConverter.milliSecondsToTimer(totalDuration));
			}
			// When streaming, polling runs even while paused so the buffered amount keeps
			// updating.
			if (isStreeming) {
				seekBarProgress
						.setSecondaryProgress(downloadService.sPlayer.track.buferingProgres);
				startProgress();
			}
			imgCurrentCover
					.setImageDrawable(downloadService.sPlayer.currentTrackCover);
		}

	}

	/**
	 * Adds nothing to outState and does not call the superclass.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Inner class so it can read isStreeming, path, anim, btnPlay and the other activity views
	 * directly.
	 */
	@SuppressLint("ValidFragment")
	public class MenuPlayListCreater extends ListFragment implements
			AdapterView.OnItemClickListener {

		private SlidingMenu menu;
		private DownloadService playListDownloadService;
		public ArrayList<PlayListItem> allTracks;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.playlist_full, null);
		}

		/**
		 * Must run before the fragment is attached; it fills allTracks with one row per
		 * sPlayer.trackNames entry, in the same order, so list positions equal track indexes.
		 */
		public void myConstructor(DownloadService downloadService) {
			this.playListDownloadService = downloadService;
			allTracks = new ArrayList<PlayListItem>();
			for (int i = 0; i < playListDownloadService.sPlayer.trackNames
					.size(); i++) {
				// Streamed rows keep the raw title and the podcast name; file rows drop the audio
				// format from the title and use the file name from path.
				if (isStreeming) {
					allTracks
							.add(new PlayListItem(
									playListDownloadService.sPlayer.trackNames
											.get(i),
									playListDownloadService.sPlayer.podcastNameForStreaming));
				} else
					allTracks
							.add(new PlayListItem(
									Utiles.removeAudeoFormat(playListDownloadService.sPlayer.trackNames
											.get(i)), path.substring(path
											.lastIndexOf('/') + 1)));
			}

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Older platforms get a repeating striped background on the playlist title built from
			// a mutated bitmap, so tiling does not alter the shared drawable.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				BitmapDrawable bmp = (BitmapDrawable) getResources()
						.getDrawable(R.drawable.bg_stripes_medium);
				bmp.mutate();
				bmp.setTileModeXY(Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
				((TextView) findViewById(R.id.tvPlayListTitle))
						.setBackgroundDrawable(bmp);
			}
			getListView().setBackgroundColor(
					getActivity().getResources().getColor(
							R.color.view_pager_indicator_color));
			// The current track index may be outside allTracks, so a failure here only skips the
			// blinking row.
			try {
				allTracks.get(
						playListDownloadService.sPlayer.currentTrack).anim = anim;
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter = new PlayListAdapter(getActivity(),
					R.layout.play_list_row, allTracks);
			getListView().setOnItemClickListener(this);
			setListAdapter(adapter);
			adapter.changeItem(playListDownloadService.sPlayer.currentTrack,
					false);
		}

		/**
		 * Makes the clicked row the current track, loads and plays it, clears the paused blink,
		 * restarts polling and closes the menu.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int chTrackPosition, long id) {

			adapter.changeItem(chTrackPosition, true);
			playListDownloadService.sPlayer.currentTrack = chTrackPosition;
			playListDownloadService.sPlayer.isTuning = true;
			if (btnPlay != null) {
				btnPlay.setBackgroundResource(R.drawable.button_pause_style);
			}
			playListDownloadService.sPlayer.loadTrack();
			playListDownloadService.sPlayer.playTrack();
			tvProgress.setAnimation(null);
			((View) tvProgress.getParent()).invalidate();
			startProgress();
			menu.toggle();
		}

	}

	/**
	 * Polls the player every 100 ms on a background thread and hands the values to the UI thread
	 * through publishProgress.
	 */
	public class ProgressUpdater extends AsyncTask<Void, Void, Void> {

		private String strTotalDuration, strCurrentDuration, songTitle;
		private int progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Ends only when isCancelled is seen or an exception escapes, for example the
				// interrupt that cancel(true) sends during the outer sleep.
				while (true) {
					if (!MySingltone.isNextTrack()) {
						// While the track is not prepared it sleeps and retries; an interrupt
						// during that sleep is caught and the loop goes on.
						if (!downloadService.sPlayer.track.isPrepared) {
							try {
								Thread.sleep(100);
								continue;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						if (downloadService.sPlayer.track.isPrepared) {
							long totalDuration = downloadService.sPlayer.track.mediaPlayer
									.getDuration();
							long currentDuration = downloadService.sPlayer.track.mediaPlayer
									.getCurrentPosition();
							strCurrentDuration = ""
									+ timeConverter.milliSecondsToTimer(currentDuration);
							strTotalDuration = ""
									+ timeConverter.milliSecondsToTimer(totalDuration);
							// For 50000 ms played of 200000 ms total this gives 25 for the seek
							// bar.
							progress = timeConverter.getProgressPercentage(
									currentDuration, totalDuration);
						}
						songTitle = Utiles
								.removeAudeoFormat(downloadService.sPlayer.trackNames
										.get(downloadService.sPlayer.currentTrack));

						if (isCancelled())
							return null;
						else {
							Thread.sleep(100);
							publishProgress();
						}
					}
				}

			} catch (Exception e) {
				Log.v("Thread", e.toString());
			}
			return null;
		}

		/**
		 * Runs on the UI thread; any failure is logged so one bad update does not end the task.
		 */
		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				if (isStreeming) {
					tvFullDuration.setText(strTotalDuration);
				}
				// Nothing is shown while a track change is pending or after cancellation.
				if (!isCancelled() && !MySingltone.isNextTrack()) {
					tvProgress.setText(strCurrentDuration);
					// While the user drags the seek bar its position is not overwritten.
					if (!seekBarIsActive) {
						seekBarProgress.setProgress(progress);
						if (isStreeming) {
							seekBarProgress
									.setSecondaryProgress(downloadService.sPlayer.track.buferingProgres);
						}
					}
					// A new title means the track changed, so the full duration and the playlist
					// highlight are refreshed with it.
					if (!tvSongTitle.getText().toString().equals(songTitle)) {
						tvSongTitle.setText(songTitle);
						tvFullDuration.setText(strTotalDuration);
						adapter.changeItem(
								downloadService.sPlayer.currentTrack, true);
					}
					if (imgCurrentCover.getDrawable() == null) {
						imgCurrentCover
								.setImageDrawable(downloadService.sPlayer.currentTrackCover);
					} else {
						if (!imgCurrentCover.getDrawable().equals(
								downloadService.sPlayer.currentTrackCover)) {
							imgCurrentCover
									.setImageDrawable(downloadService.sPlayer.currentTrackCover);

						}
					}
				}
			} catch (Exception e) {
				Log.v("Thread+Progress update", e.toString());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// When the bundle has no cover, the episodes screen is told the user came from the player.
		if (mBundle.getParcelable("cover") == null) {
			mBundle.putBoolean("fromPlayers", true);
		}
		Intent mainIntent = new Intent(ActivityPlayer.this,
				ActivityEpisods.class);
		mainIntent.putExtras(mBundle);
		startActivity(mainIntent);
		finish();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// Any failure while creating the player or the views cancels all notifications and returns
		// to the main screen.
		try {
			imgCurrentCover = (ImageView) findViewById(R.id.imgMp3Cover);
			playerBinder = (DownloadServiceBinder) binder;
			downloadService = playerBinder.downloadService;
			downloadService.sPlayer.currentTrackString = currentTrack;
			if (!MySingltone.isPlayStarted()) {
				if (!isStreeming) {
					File f = new File(path);
					// Mode 1 creates the player from the local file; mode 2 below creates it for
					// streaming.
					downloadService.sPlayer.playerCreater(f, mBundle, 1);
				} else {
					downloadService.sPlayer
							.setCoverMp3(getIntent().getExtras().getString(
									"mp3Image"));
					downloadService.sPlayer.setCover(imgCurrentCover);
					downloadService.sPlayer.streamingConstructor(
							DialogShowNotes.episodsForStreaming, getIntent()
									.getExtras().getString("author"));
					// The static streaming episode list is cleared and set to null after being
					// handed to streamingConstructor.
					DialogShowNotes.episodsForStreaming.clear();
					DialogShowNotes.episodsForStreaming = null;
					downloadService.sPlayer.playerCreater(null, mBundle, 2);
				}
			}
			downloadService.sPlayer.setActvityPlayerContext(this);
			initialization();
			mBound = true;
		} catch (Exception e) {
			MySingltone.getNotificationManager().cancelAll();
			Intent mainIntent = new Intent(ActivityPlayer.this,
					MainActivity.class);
			startActivity(mainIntent);
			finish();
		}

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays until onDestroy unbinds it; the service may connect again.
	}

	public void startService() {
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
	}

	public void bind() {
		Intent intent = new Intent(this, DownloadService.class);
		// Flag 0 binds only to a running service, which startService ensures.
		mBound = bindService(intent, this, 0);
	}

	public void onClickOpenPlayList(View view) {
		menu.toggle();
	}

	public void onClickOpenVolume(View view) {
		// ADJUST_SAME with FLAG_SHOW_UI just shows the system volume panel without changing the
		// level.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.adjustVolume(AudioManager.ADJUST_SAME,
				AudioManager.FLAG_SHOW_UI);
	}

	@SuppressLint("NewApi")
	public void onClickPlay(View v) {
		int id;
		try {
			id = v.getId();
			switch (id) {
			// stop of play
			case R.id.imgPlayStop:
				// If playing, it pauses, stops polling, updates the notification, stops the track
				// and starts the blink; otherwise it resumes and restarts polling.
				if (downloadService.sPlayer.isTuning) {
					downloadService.sPlayer.isTuning = false;
					btnPlay.setBackgroundResource(R.drawable.button_play_style);
					downloadService.sPlayer.track.pause();
					stopProgress();
					downloadService.sPlayer.setNotifactionBarPause();
					downloadService.sPlayer.stopTrack();
					tvProgress.setAnimation(anim);
					((View) tvProgress.getParent()).invalidate();
					return;
				} else {
					downloadService.sPlayer.isTuning = true;
					btnPlay.setBackgroundResource(R.drawable.button_pause_style);
					downloadService.sPlayer.playTrack();
					tvProgress.setAnimation(null);
					((View) tvProgress.getParent()).invalidate();
					startProgress();
					return;
				}
			// previous track(player)
			case R.id.imgPlayPrev:
				// setTrack gets 0 for previous and 1 for next; the new track is then loaded and
				// played.
				downloadService.sPlayer.setTrack(0);
				downloadService.sPlayer.loadTrack();
				downloadService.sPlayer.playTrack();
				if (isStreeming) {
					btnPlay.setBackgroundResource(R.drawable.button_pause_style);
				}
				startProgress();
				adapter.changeItem(downloadService.sPlayer.currentTrack, true);
				return;
			// next track(player)
			case R.id.imgPlayNext:
				downloadService.sPlayer.setTrack(1);
				downloadService.sPlayer.loadTrack();
				downloadService.sPlayer.playTrack();
				if (isStreeming) {
					btnPlay.setBackgroundResource(R.drawable.button_pause_style);
				}
				startProgress();
				adapter.changeItem(downloadService.sPlayer.currentTrack, true);
				return;
			// back to 30 seconds(player)
			case R.id.imgPlayBack30:
				try {
					if (downloadService.sPlayer.track != null) {
						// Seeks by 30000 ms, with false meaning back and true meaning forward, and
						// restarts polling if the task had already finished.
						downloadService.sPlayer.track.seekTo(30000, false);
						if (mUpdater.getStatus() == AsyncTask.Status.FINISHED) {
							startProgress();
						}
						return;
					} else {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			// forward to 30 seconds(player)
			case R.id.imgPlayNext30:
				try {
					if (downloadService.sPlayer.track != null) {
						downloadService.sPlayer.track.seekTo(30000, true);
						if (mUpdater.getStatus() == AsyncTask.Status.FINISHED) {
							startProgress();
						}

					} else {
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.unex_error),
					Toast.LENGTH_SHORT).show();
			// Any unexpected failure shows an error toast and stops the player.
			downloadService.sPlayer.stopPlayer(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopProgress();
		try {
			if (isStreeming) {
				// Passes null to the streaming track's seek bar setter; a failure, for example
				// with no service connected, is ignored.
				downloadService.sPlayer.track.setmSeekBar(null);
			}
		} catch (Exception e) {
		}
		// Unbinds once bindService succeeded, connected or not; unbinding an unbound connection
		// throws.
		if (mBound) {
			try {
				unbindService(this);
				downloadService = null;
				playerBinder = null;
			} catch (Exception e) {
				Log.v("Progress", "Progress unbind failed: " + e.getMessage());
			}
			mBound = false;
		}
	}

	@SuppressLint("NewApi")
	private void startProgress() {
		// Cancels the running task first so only one updater polls at a time.
		if (mUpdater != null) {
			mUpdater.cancel(true);
		}
		mUpdater = new ProgressUpdater();
		try {
			// From Honeycomb on, execute uses a serial executor, so the thread pool is chosen to
			// keep the endless loop from blocking other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mUpdater.execute();
			}
		} catch (Exception e) {
			Log.v("Thread", "Progress:" + e.getMessage());
		}
	}

	public static void stopProgress() {
		try {
			// Throws and is logged if no updater was ever created.
			if (mUpdater.getStatus() != AsyncTask.Status.FINISHED)
				mUpdater.cancel(true);
		} catch (Exception e) {
			Log.v("Thread", "Progress:" + e.getMessage());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update the label; changes made by the updater are ignored here.
		if (fromUser) {
			try {
				seekBar.setProgress(progress);
				if (isStreeming) {
					seekBar.setSecondaryProgress(downloadService.sPlayer.track.buferingProgres);
				}
				seekBarIsActive = true;
				if (downloadService.sPlayer.track.isPrepared) {
					int totalDuration = downloadService.sPlayer.track.mediaPlayer
							.getDuration();
					// For a 200000 ms track at 25 this previews 50000 ms without seeking.
					int currentDuration = totalDuration * progress / 100;
					String cDuration = "" + timeConverter.milliSecondsToTimer(currentDuration);
					tvProgress.setText(cDuration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		stopProgress();
		seekBarIsActive = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		try {
			seekBarIsActive = true;
			// The seek happens only when the track is prepared; otherwise seekBarIsActive stays
			// true and the updater leaves the bar alone.
			if (downloadService.sPlayer.track.isPrepared) {
				int totalDuration = downloadService.sPlayer.track.mediaPlayer
						.getDuration();
				// Converts the final percentage to a position in milliseconds before seeking.
				int currentDuration = timeConverter.progressToTimer(seekBar.getProgress(),
						totalDuration);
				downloadService.sPlayer.track.mediaPlayer
						.seekTo(currentDuration);
				seekBarIsActive = false;
			}

			startProgress();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
