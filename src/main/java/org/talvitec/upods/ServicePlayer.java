/*
 * Keeps a playlist either of audio files in a local directory (type 1) or of streamed episodes
 * (any other type), loads the current entry into a Music object, and keeps a notification and a
 * call listener in step with it. For streaming, streamingConstructor must run before
 * playerCreater, which calls initialize, which in turn calls loadTrack and loadMusic. playTrack
 * then starts playback only once isTuning is true. trackNames, trackAuthors and
 * episodsForStreaming are all indexed by currentTrack. The notification builder and intent made in
 * SetNotification are reused by playTrack and setNotifactionBarPause. Two AsyncTasks run
 * alongside: TrackChanger polls MySingltone's next-track flag to advance, and ImageGetter fetches
 * artwork through the iTunes search API.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * In this class, the music played
 */
public class ServicePlayer
{
	/**
	 * View that ImageGetter fills with currentTrackCover on the UI thread; it must be set through
	 * setCover before a streaming load.
	 */
	private ImageView cover;
	/**
	 * Artwork URL for ImageGetter; while null, ImageGetter searches iTunes and stores the
	 * artworkUrl600 of an exact title match here, so later loads skip the search.
	 */
	private String coverMp3;
	public Context mContext;
	/**
	 * Static directory of local files; only playerCreater with type 1 sets it, and stopPlayer
	 * clears it.
	 */
	public static File path;
	public File path2;
	public PowerManager.WakeLock wakeLock;
	public ArrayList<String> trackNames;
	public ArrayList<String> trackAuthors;
	public int currentTrack;
	/**
	 * Substring matched against every name in initialize and addTracks to pick the starting index;
	 * the last match wins, and a null value makes contains throw once the list is non-empty.
	 */
	public String currentTrackString;
	public Music track;
	public Drawable currentTrackCover;
	/**
	 * Set by initialize: true for any type other than 1.
	 */
	public boolean isStreaming;
	private static final String[] EXTENSIONS = new String[]
									{ ".mp3" };
	private ArrayList<Episod> episodsForStreaming;
	public String podcastNameForStreaming;
	/**
	 * The URL-encoded search term is appended directly after term=.
	 */
	private final String SEARCH_LINK = "http://itunes.apple.com/search?country=us&media=podcast&entity=podcast&term=";
	/*
	 *1 - offline
	 *2 - stream
	 */
	public int type;
	private Bundle bundleFromPlayerActivity;
	private PhoneStateListener phoneStateListener;
	private Context actvityPlayerContext;
	/**
	 * playTrack does nothing while this is false, and initialize resets it to false, so callers
	 * must set it after each initialize.
	 */
	public boolean isTuning;
	/**
	 * Null until SetNotification runs; playTrack and setNotifactionBarPause rewrite its
	 * episodTitle extra.
	 */
	private Intent playerOpenIntent;
	private NotificationCompat.Builder mBuilder;
	/**
	 * The same id is used to post, update and cancel the player notification.
	 */
	public static final int PLAYER_NOTIFICATION_ID = 679;
	private NotificationManager notificationManager;
	/**
	 * At most one poller is kept; startTrackChanger cancels the previous one before starting
	 * another.
	 */
	private TrackChanger mTrackChanger;

	// Constructor
	ServicePlayer( Context context )
	{
		mContext = context;
		isTuning = false;
	}
	
	public void setCover(ImageView cover) {
		this.cover = cover;
	}

	public void setCoverMp3(String coverMp3) {
		this.coverMp3 = coverMp3;
	}

	public void setActvityPlayerContext(Context context) {
		this.actvityPlayerContext = context;
	}

	/**
	 * Copies the elements into a new list, so later adds or removes on the caller's list do not
	 * change the playlist; must run before initialize with a streaming type.
	 */
	public void streamingConstructor(ArrayList<Episod> episodsForStreaming,
			String podcastTitle) 
	{
		this.episodsForStreaming = new ArrayList<Episod>();
		this.episodsForStreaming.addAll(episodsForStreaming);
		this.podcastNameForStreaming = podcastTitle;
	}

	/**
	 * Rebuilds the playlist from scratch: clears the name and author lists, resets the index to 0,
	 * fills the lists from episodes or the directory, then loads the chosen entry.
	 */
	public void initialize(final int type) 
	{
		trackNames = new ArrayList<String>();
		trackAuthors = new ArrayList<String>();
		currentTrack = 0;
		isTuning = false;

		this.type = type;
		if (type != 1) 
		{
			// For streaming, every episode gets the podcast title as its author, so both lists
			// stay the same length.
			for (int i = 0; i < this.episodsForStreaming.size(); i++) 
			{
				trackNames.add(episodsForStreaming.get(i).title);
				if (trackNames.get(i).contains(currentTrackString)) {
					currentTrack = i;
				}
				this.trackAuthors.add(podcastNameForStreaming);
			}
			isStreaming = true;
		} else {
			// Offline names come from the directory listing; trackAuthors is left empty on this
			// path.
			addTracks(getTracks());
			isStreaming = false;
		}
		loadTrack();

	}

	public void playerCreater(File path2,
			Bundle bundleFromPlayerActivity, int type) 
	{
		this.bundleFromPlayerActivity = bundleFromPlayerActivity;
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Lexiconda");
		if (type == 1) 
		{
			// Streaming never touches the static directory.
			path = path2;
		}
		initialize(type);
	}

	/**
	 * Returns bare entry names, not full paths, for every child whose full path
	 * Utiles.containsAudeoFormat accepts; a missing or non-directory path gives an empty array.
	 */
	private String[] getTracks() 
	{
		ArrayList<String> allMp3 = new ArrayList<String>();
		if (path.isDirectory()) {
			String[] children = path.list();
			for (int i = 0; i < children.length; i++) {
				if (Utiles.containsAudeoFormat(new File(path, children[i])
						.getPath())) {
					allMp3.add(children[i]);
				}
			}
		}
		return allMp3.toArray(new String[allMp3.size()]);
	}

	private void addTracks(String[] temp) 
	{
		if (temp != null) 
		{
			for (int i = 0; i < temp.length; i++) 
			{
				trackNames.add(temp[i]);
				// Index i matches trackNames only because initialize has just emptied the list.
				if (trackNames.get(i).contains(currentTrackString)) {
					currentTrack = i;
				}
			}
		} else {
			return;
		}
	}

	@SuppressLint("NewApi")
	private void addAuthors(boolean isOldAndroid) 
	{
		if (!isOldAndroid) 
		{
			File tempF;
			MediaMetadataRetriever mmr;
			String author;
			mmr = new MediaMetadataRetriever();
			for (int i = 0; i < trackNames.size(); i++) 
			{
				tempF = new File(path + "/" + trackNames.get(i));
				mmr.setDataSource(tempF.getPath());
				author = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				if (author == null) {
					author = "";
				}
				this.trackAuthors.add(author);
			}
		} else {
			for (int i = 0; i < trackNames.size(); i++) {
				this.trackAuthors.add("");
			}
		}
	}

	void loadTrack() 
	{
		// The previous Music is released before a new one replaces it.
		if (track != null) {
			track.dispose();
		}
		try {
			if (this.trackNames.size() > 0) {
				// An empty list loads nothing; loadMusic returns null on an I/O failure or when
				// there is no connection, and playTrack then skips playback.
				track = loadMusic(type);

			}
		} catch (Exception e) {
			// On failure, setTrack(1) moves on to the next track, then loading and playing are
			// retried.
			setTrack(1);
			loadTrack();
			playTrack();
		}
	}

	@SuppressLint("NewApi")
	private Music loadMusic(int type) 
	{
		if (type == 1) {
			try {
				FileInputStream fis = new FileInputStream(new File(path,
						trackNames.get(currentTrack)));
				// The stream stays open here because Music receives only its descriptor.
				FileDescriptor fileDescriptor = fis.getFD();
				try {
					if (type == 1) {
					    Bitmap temp;
						this.currentTrackCover = null;

						// Embedded artwork is read only on GINGERBREAD_MR1 and later; older
						// versions fall through to the default cover.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) 
						{
							File tempF;
							MediaMetadataRetriever mmr;
							byte[] albumImg;
							tempF = new File(path + "/"
									+ trackNames.get(currentTrack));
							mmr = new MediaMetadataRetriever();
							mmr.setDataSource(tempF.getPath());
							albumImg = mmr.getEmbeddedPicture();
							mmr.release();
							if (albumImg != null) 
							{
								// The art is scaled to a square whose side is
								// Utiles.getWidth(mContext).
								temp = Bitmap.createScaledBitmap(
										BitmapFactory.decodeByteArray(albumImg,
												0, albumImg.length),
										Utiles.getWidth(mContext),
										Utiles.getWidth(mContext), true);
								this.currentTrackCover = new BitmapDrawable(
										mContext.getResources(), temp);
							}
						}
						if (currentTrackCover == null) 
						{
							temp = Bitmap.createScaledBitmap(
									Utiles.drawableToBitmap(mContext
											.getResources().getDrawable(
													R.drawable.empty_cover)),
									Utiles.getWidth(mContext),
									Utiles.getWidth(mContext), true);
							this.currentTrackCover = new BitmapDrawable(
									mContext.getResources(), temp);
						}
					}
					// Runs after the cover is chosen because SetNotification uses
					// currentTrackCover as the large icon.
					SetNotification();
					startPhoneListener();
				} catch (Exception e) {
					// A failure while reading art, building the notification or registering the
					// listener only resets the cover; the track is still returned.
					Bitmap temp = Bitmap.createScaledBitmap(
							Utiles.drawableToBitmap(mContext.getResources()
									.getDrawable(R.drawable.empty_cover)),
							Utiles.getWidth(mContext),
							Utiles.getWidth(mContext), true);
					this.currentTrackCover = new BitmapDrawable(
							mContext.getResources(), temp);
				}
				return new Music(fileDescriptor);

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			if (Utiles.hasConnection(mContext)) {
				// The episode's own bitmap is shown at once; ImageGetter may later replace it with
				// downloaded artwork.
				currentTrackCover = new BitmapDrawable(mContext.getResources(),
						Bitmap.createScaledBitmap(
								this.episodsForStreaming.get(currentTrack).cover,
								Utiles.getWidth(mContext), Utiles
										.getWidth(mContext), true));
				ImageGetter imageGetter = new ImageGetter();
				imageGetter.execute();
				SetNotification();
				startPhoneListener();
				return new Music(episodsForStreaming.get(currentTrack).mp3Url,
						mContext, this);
			} else {
				// With no connection the player is torn down and the user is sent back to the
				// episode list.
				stopPlayer(true);
				return null;
			}
		}
	}

	/**
	 * 0 steps back and 1 steps forward, wrapping around; any other value leaves the index as it
	 * is. Example with 3 tracks: 2 forward gives 3, which is past 2, so it becomes 0; 0 back gives
	 * -1, so it becomes 2.
	 */
	void setTrack(int player) 
	{
		if (player == 0) 
		{
			currentTrack--;
			if (currentTrack < 0) {
				currentTrack = trackNames.size() - 1;
			}
		} else if (player == 1) 
		{
			currentTrack++;
			if (currentTrack > trackNames.size() - 1) {
				currentTrack = 0;
			}
		}
	}

	/*
	 * Started track: 1. New track 2. Tuning track
	 */
	void playTrack() 
	{
		try {
			if (isTuning && track != null) 
			{
				// The flag is cleared before the new poller starts, so a stale request does not
				// skip the track that is starting.
				MySingltone.setNextTrack(false);
				startTrackChanger();
				// The old title is removed before the new one is put, so the intent carries the
				// current episode.
				playerOpenIntent.removeExtra("episodTitle");
				playerOpenIntent.putExtra("episodTitle",
						Utiles.removeAudeoFormat(trackNames.get(currentTrack)));
				mBuilder.setSmallIcon(R.drawable.ic_play);
				mBuilder.setContentTitle(Utiles.removeAudeoFormat(trackNames
						.get(currentTrack)));
				mBuilder.setOngoing(true);
				mBuilder.setContentText(mContext.getResources().getString(
						R.string.is_playing));
				notificationManager.notify(PLAYER_NOTIFICATION_ID,
						mBuilder.build());
				track.play();
			}
		} catch (Exception e) {
			// A failure while starting playback skips to the next entry and retries.
			setTrack(1);
			loadTrack();
			playTrack();
		}
	}

	@SuppressLint("NewApi")
	private void startTrackChanger() 
	{
		if (mTrackChanger != null) {
			mTrackChanger.cancel(true);
		}
		mTrackChanger = new TrackChanger();
		try {
			// From HONEYCOMB on, plain execute() is serial, so the endless poller runs on the pool
			// to keep other AsyncTasks such as ImageGetter from waiting behind it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mTrackChanger.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTrackChanger.execute();
			}
		} catch (Exception e) {
			Log.v("Thread",
					"Progress:" + e.getMessage());
		}
	}

	/**
	 * Cancels only the poller, not the audio; a null poller throws inside the try and is just
	 * logged.
	 */
	public void stopTrack() 
	{
		try {
			if(mTrackChanger.getStatus() != AsyncTask.Status.FINISHED)
			mTrackChanger.cancel(true);
		} catch (Exception e) {
			Log.v("Thread",
					"Progress:" + e.getMessage());
		}
	}

	/**
	 * Creates the manager and builder once, then refreshes the icon, text and tap intent without
	 * posting; playTrack is what calls notify.
	 */
	public void SetNotification() 
	{
		if (notificationManager == null) {
			notificationManager = MySingltone.getNotificationManager();
		}
		if (mBuilder == null) {
			mBuilder = new NotificationCompat.Builder(
					mContext.getApplicationContext());
		}

		// The large icon is the current cover shrunk to 84 by 84 pixels.
		mBuilder.setSmallIcon(R.drawable.ic_play)
				.setLargeIcon(
						Bitmap.createScaledBitmap(
								Utiles.drawableToBitmap(this.currentTrackCover),
								84, 84, false))
				.setContentText(
						mContext.getResources().getString(R.string.is_playing));

		// The extras let ActivityPlayer reopen in the right mode: the streaming flag, the
		// directory for offline use, and the episode title.
		playerOpenIntent = new Intent(mContext, ActivityPlayer.class);
		if (type == 2) {
			playerOpenIntent.putExtra("isStreeming", true);
		}
		playerOpenIntent.putExtra("bundle", bundleFromPlayerActivity);
		playerOpenIntent.putExtra("isFromNotification", true);
		if (type == 1) {
			playerOpenIntent.putExtra("path", path.getPath());
		}
		playerOpenIntent.putExtra("episodTitle",
				Utiles.removeAudeoFormat(trackNames.get(currentTrack)));
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras set above take
		// effect.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext.getApplicationContext(), 0, playerOpenIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);
	}

	/**
	 * Needs SetNotification to have run; the notification is made non-ongoing so the user can
	 * swipe it away while paused.
	 */
	public void setNotifactionBarPause() 
	{
		playerOpenIntent.removeExtra("episodTitle");
		playerOpenIntent.putExtra("episodTitle",
				Utiles.removeAudeoFormat(trackNames.get(currentTrack)));
		mBuilder.setSmallIcon(R.drawable.ic_pause);
		mBuilder.setOngoing(false);
		mBuilder.setContentText(mContext.getResources().getString(
				R.string.is_pause));
		notificationManager.notify(PLAYER_NOTIFICATION_ID, mBuilder.build());
	}

	/*
	 * Phone state listener in order to pause the mp3 when receive calls.
	 */
	private void startPhoneListener() 
	{
		// The listener of the previous track is replaced, not added to.
		stopPhoneListener();
		try {
			/*
			 * Register call listener.
			 */
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state,
						String incomingNumber) 
				{
					// Call events are ignored while no track is loaded.
					if (track != null) {
						if (state == TelephonyManager.CALL_STATE_RINGING) 
						{
							if (track.isPlaying()) 
							{
								track.pause();
								setNotifactionBarPause();
							}
						} 
						else if (state == TelephonyManager.CALL_STATE_IDLE) {
							// When the call ends, playTrack resumes only if isTuning is still
							// true.
							if (!track.isPlaying()) {
								playTrack();
							}
						} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
							if (track.isPlaying()) 
							{
								track.pause();
								setNotifactionBarPause();
							}
						}
					}
					// The super call runs for every state, including ignored ones.
					super.onCallStateChanged(state, incomingNumber);
				}
			};

			TelephonyManager mgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(phoneStateListener,
						PhoneStateListener.LISTEN_CALL_STATE);
			}
		} catch (Exception e1) {
			Log.v("startPhoneListener ", e1.toString());
		}

	}

	/*
	 * Unregister the phone listener
	 */
	private void stopPhoneListener() 
	{
		// Called before each new registration and in stopPlayer; failures are logged, not thrown.
		try {
			TelephonyManager mgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mgr != null) {
				mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		} catch (Exception e) {
			Log.v("stopPhoneListener ", e.toString());
		}
	}

	/*
	 * Start async update of the given favourite
	 */
	@SuppressLint("NewApi")
	public void runFavouriteUpgrade(String favouriteToUpdateName) 
	{
		// The updater gets the application context so that it does not hold on to an activity.
		FavouritesUpdater mFav = new FavouritesUpdater();
		mFav.setFavouriteName(favouriteToUpdateName,
				mContext.getApplicationContext());

		try {
			// check Android 3.0 or higher for multi thereading, if
			// below use normal AsyncTask
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mFav.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mFav.execute();
			}
		} catch (Exception e) {
			Log.v("Thread",
					"Progress:" + e.getMessage());
		}
	}

	public Intent getPlayerOpenIntent() 
	{
		return playerOpenIntent;
	}

	public void stopPlayer(boolean leaveActivity) 
	{
		if (leaveActivity) 
		{
			if (isStreaming) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.no_innernet),
						Toast.LENGTH_SHORT).show();
			}
			// bundleFromPlayerActivity must have been set by playerCreater, or this line fails.
			bundleFromPlayerActivity.putBoolean("fromPlayers", true);
			Intent mainIntent = new Intent(mContext, ActivityEpisods.class);
			mainIntent.putExtras(bundleFromPlayerActivity);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(mainIntent);
		}
		// Teardown order: stop the poller and call listener first, then release the audio and
		// clear all playlist state.
		stopTrack();
		stopPhoneListener();
		if (track != null) {
			track.dispose();
		}
		track = null;
		trackNames.clear();
		trackAuthors.clear();
		currentTrackCover = null;
		path = null;
		path2 = null;
		// Also reached before SetNotification ever ran, e.g. streaming with no connection.
		MySingltone.getNotificationManager().cancel(PLAYER_NOTIFICATION_ID);
		// Re-enables the small player animation once playback has ended.
		MySingltone.setSmallPlayerAnimation(true);
		if (ActivityPlayer.mUpdater != null) {
			ActivityPlayer.stopProgress();
		}
		// The player screen is closed only if one was registered; a context that is not an
		// Activity is caught here.
		if (actvityPlayerContext != null) {
			try {
				((Activity) actvityPlayerContext).finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always returns null; the cover is passed through the currentTrackCover field, written in the
	 * background and read in onPostExecute.
	 */
	public class ImageGetter extends AsyncTask<Void, Void, Drawable> 
	{
		@Override
		protected void onPostExecute(Drawable result) 
		{
			try {
				// Errors here, such as an unset view, are silently ignored.
				cover.setImageDrawable(currentTrackCover);
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}

		@Override
		protected Drawable doInBackground(Void... params) 
		{
			try {
				String searchTerm, title;
				byte[] coverBytes;
				if (coverMp3 == null) 
				{
					// The first author is searched; for streaming this is the podcast title shared
					// by every episode.
					searchTerm = trackAuthors.get(0);
					searchTerm = URLEncoder.encode(searchTerm, "UTF-8");

					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(SEARCH_LINK + searchTerm);

					HttpResponse httpResponse = httpClient.execute(httpGet);
					HttpEntity entity = httpResponse.getEntity();

					BufferedHttpEntity buf = new BufferedHttpEntity(entity);

					InputStream is = buf.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder searchResult = new StringBuilder();
					for (String line = null; (line = reader.readLine()) != null;) {
						searchResult.append(line);
					}
					reader.close();
					httpClient.getConnectionManager().shutdown();
					JSONObject jObject = new JSONObject(
							searchResult.toString());

					// Results are scanned in order, so the last exact title match sets the URL.
					JSONArray arraPodcasts = (JSONArray) jObject.get("results");
					for (int j = 0; j < arraPodcasts.length(); j++) {
						title = Utiles.quotesKiller(arraPodcasts
								.getJSONObject(j).getString("trackName"));
						if (title.equals(trackAuthors.get(0))) {
							coverMp3 = arraPodcasts.getJSONObject(j).getString(
									"artworkUrl600");
						}
					}

				}
				// If the search found no match, coverMp3 is still null here; any exception leaves
				// the cover set in loadMusic unchanged.
				coverBytes = Utiles.getLogoImage(coverMp3);
				Bitmap coverBitmap = Bitmap.createScaledBitmap(
						BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length),
						Utiles.getWidth(mContext), Utiles.getWidth(mContext),
						true);
				currentTrackCover = new BitmapDrawable(
						mContext.getResources(), coverBitmap);
			} catch (Exception e) {
			}
			return null;
		}
	}
	
	/**
	 * Polls every 100 ms until cancelled and switches to the next track on the UI thread when the
	 * shared flag is set.
	 */
	public class TrackChanger extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params) 
		{
			while (!isCancelled()) {
				try {
					Thread.sleep(100);
					if (MySingltone.isNextTrack()) 
					{
						// The switch runs on the UI thread; playTrack clears the flag there.
						publishProgress();
					}
				} catch (InterruptedException e) {
					// cancel(true) interrupts the sleep; the loop then rechecks isCancelled and
					// exits.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) 
		{
			// Polls queued before playTrack cleared the flag switch nothing more.
			if (MySingltone.isNextTrack()) {
				setTrack(1);
				loadTrack();
				playTrack();
			}
		}
	}
}
