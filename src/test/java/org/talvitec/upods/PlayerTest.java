/*
 * Plays downloaded and streamed episodes through ActivityPlayer and the ServicePlayer reached as
 * service.sPlayer. Before each test, ShadowMediaPlayer is set so every source has a fixed length
 * and no preparation delay. playDownloads downloads two episodes of the science feed and starts
 * the player on one of them, while streamSoundWaves goes through the notes dialog instead. The
 * tests check the controls, seek bar and notification, the automatic move to the next track,
 * wrap-around and seek bounds, stream failures and a missing connection, and the small player bar.
 * They also check that exactly one call listener exists while playing and none after closing.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestBase {

	/** The device's part: every episode decodes as one minute of audio, ready at once. */
	@Before
	public void mediaInfo() {
		// MediaInfo takes the duration, 60000 ms, and the preparation delay, 0 ms. Every time
		// check below relies on this one-minute length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Notification playerNotification() {
		return shadowOf(MySingltone.getNotificationManager()).getNotification(ServicePlayer.PLAYER_NOTIFICATION_ID);
	}

	/** How many phone call listeners the player has registered. */
	private int callListeners() throws Exception {
		// ShadowTelephonyManager keeps its listeners private, so its getListenersForFlags method
		// is called by reflection with the call-state flag.
		java.lang.reflect.Method listeners = org.robolectric.shadows.ShadowTelephonyManager.class
				.getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		int count = 0;
		for (Object listener : (Iterable<?>) listeners.invoke(shadowOf((android.telephony.TelephonyManager) app
				.getSystemService(android.content.Context.TELEPHONY_SERVICE)), PhoneStateListener.LISTEN_CALL_STATE))
			count++;
		return count;
	}

	private static String notificationTitle() {
		return playerNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	/** Downloads two episodes and taps PLAY on the second. */
	private ActivityPlayer playDownloads() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		// Positions 1 and 2 of the episode list are downloaded. After that, the button at position
		// 2 plays the episode instead of downloading it.
		DownloadsTest.download(episods, 1);
		DownloadsTest.download(episods, 2);
		DownloadsTest.button(episods, 2).performClick();
		ActivityPlayer player = launch(ActivityPlayer.class, shadowOf(episods).getNextStartedActivity());
		// The title is filled in asynchronously, so the helper returns only once it shows the
		// tapped episode.
		waitFor(() -> text(player, R.id.tvMp3Title).equals("The First Experiment"));
		return player;
	}

	@Test
	public void downloadsPlayWithControls() throws Exception {
		ActivityPlayer player = playDownloads();
		ServicePlayer sPlayer = service.sPlayer;
		assertEquals("Science Hour", text(player, R.id.tvMp3Author));
		assertTrue(sPlayer.track.isPlaying());
		assertEquals("The First Experiment", notificationTitle());

		// Robolectric's SystemClock.sleep moves the virtual clock forward by 3 seconds without any
		// real waiting.
		SystemClock.sleep(3000);
		waitFor(() -> text(player, R.id.tvMp3Time).equals("0:03"));
		assertEquals("1:00", text(player, R.id.tvMp3TimeAll));
		// 3000 of 60000 ms is 5 percent, which is the seek bar's progress.
		assertEquals(5, ((SeekBar) player.findViewById(R.id.pbMp3Progress)).getProgress());

		// The same button pauses playback, and the notification text switches to the is_pause
		// string.
		player.onClickPlay(player.findViewById(R.id.imgPlayStop));
		assertFalse(sPlayer.track.isPlaying());
		assertEquals(app.getString(R.string.is_pause),
				playerNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		int position = sPlayer.track.mediaPlayer.getCurrentPosition();
		player.onClickPlay(player.findViewById(R.id.imgPlayNext30));
		idle();
		// From the paused position, the forward button adds 30000 ms and the back button takes it
		// away again.
		assertEquals(position + 30000, sPlayer.track.mediaPlayer.getCurrentPosition());
		player.onClickPlay(player.findViewById(R.id.imgPlayBack30));
		idle();
		assertEquals(position, sPlayer.track.mediaPlayer.getCurrentPosition());
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.pbMp3Progress);
		// Progress 50 is read as half of the 60000 ms track, so the seek lands on 30000.
		seekBar.setProgress(50);
		player.onStopTrackingTouch(seekBar);
		idle();
		assertEquals(30000, sPlayer.track.mediaPlayer.getCurrentPosition());

		player.onClickPlay(player.findViewById(R.id.imgPlayStop));
		assertTrue(sPlayer.track.isPlaying());

		// The next button moves to the other downloaded episode and keeps playing.
		player.onClickPlay(player.findViewById(R.id.imgPlayNext));
		waitFor(() -> text(player, R.id.tvMp3Title).equals("Sound Waves"));
		assertTrue(sPlayer.track.isPlaying());
		assertEquals("Sound Waves", notificationTitle());

		ListView playList = (ListView) player.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		assertEquals(2, playList.getAdapter().getCount());
		player.onClickOpenPlayList(null);
		assertTrue(playList.isShown());
		// With two tracks, 1 - currentTrack is the index of the track that is not playing.
		int other = 1 - sPlayer.currentTrack;
		playList.performItemClick(playList.getChildAt(other), other, other);
		waitFor(() -> text(player, R.id.tvMp3Title).equals("The First Experiment"));
		assertFalse(playList.isShown());
		// After several track changes only one call listener remains, so changing tracks does not
		// add listeners.
		assertEquals(1, callListeners());
	}

	@Test
	public void theNextTrackStartsWhenOneEnds() throws Exception {
		ActivityPlayer player = playDownloads();
		ServicePlayer sPlayer = service.sPlayer;
		int first = sPlayer.currentTrack;
		// 61 seconds passes the one-minute length, so the track completes.
		SystemClock.sleep(61000);
		idle();
		// isNextTrack records the completion, and the switch itself happens later.
		assertTrue(MySingltone.isNextTrack());
		Thread.sleep(500); // the changer polls meanwhile, but the switch waits for the UI thread
		assertEquals(first, sPlayer.currentTrack);
		// The switch then starts the other track, and the screen title follows it.
		waitFor(() -> sPlayer.currentTrack != first && sPlayer.track.isPlaying());
		waitFor(() -> !text(player, R.id.tvMp3Title).equals("The First Experiment"));
	}

	@Test
	public void tracksWrapAroundAndSeeksStayInBounds() {
		playDownloads();
		ServicePlayer sPlayer = service.sPlayer;
		assertEquals(2, sPlayer.trackNames.size());
		// With two tracks and currentTrack at 0, setTrack(0) leads to 1 and setTrack(1) then leads
		// to 0, so the index wraps around both times.
		sPlayer.currentTrack = 0;
		sPlayer.setTrack(0);
		assertEquals(1, sPlayer.currentTrack);
		sPlayer.setTrack(1);
		assertEquals(0, sPlayer.currentTrack);

		Music track = sPlayer.track;
		// Paused, so the position changes only through the seeks below.
		track.pause();
		track.mediaPlayer.seekTo(45000);
		idle();
		// The call with true leaves the position at 45000, since 45000 plus 30000 would go past
		// the 60000 ms end.
		track.seekTo(30000, true);
		idle();
		assertEquals(45000, track.mediaPlayer.getCurrentPosition());
		track.mediaPlayer.seekTo(20000);
		idle();
		// The call with false leaves the position at 20000, since 20000 minus 30000 would go below
		// zero.
		track.seekTo(30000, false);
		idle();
		assertEquals(20000, track.mediaPlayer.getCurrentPosition());
	}

	/** Taps the second episode, Sound Waves, and chooses to stream it in the notes dialog. */
	private Intent streamSoundWaves(ActivityEpisods episods) {
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent stream = shadowOf(episods).getNextStartedActivity();
		// isStreeming marks the player intent as playing the episode's address rather than a
		// downloaded file.
		assertTrue(stream.getBooleanExtra("isStreeming", false));
		return stream;
	}

	@Test
	public void streamingPlaysTheEpisodeAddressWithTheSearchServiceCover() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		ActivityPlayer player = launch(ActivityPlayer.class, streamSoundWaves(episods));
		ServicePlayer sPlayer = service.sPlayer;
		// The media player's source is the episode's remote address.
		assertEquals(DataSource.toDataSource(app, Uri.parse("http://localhost/episodes/science-2.mp3")),
				shadowOf(sPlayer.track.mediaPlayer).getDataSource());
		waitFor(() -> sPlayer.track.isPlaying());
		assertEquals("Sound Waves", text(player, R.id.tvMp3Title));
		assertEquals("Science Hour", text(player, R.id.tvMp3Author));
		// The stored cover is the blue one of tech.png; the search service's artwork is science.png's teal.
		waitFor(() -> centre(sPlayer.currentTrackCover) == 0xff009688);
		ImageView cover = (ImageView) player.findViewById(R.id.imgMp3Cover);
		// Once the artwork has arrived, the cover view shows the same drawable the service holds.
		waitFor(() -> cover.getDrawable() == sPlayer.currentTrackCover);
		// A stream's playlist holds all three feed episodes, not only the downloaded ones.
		assertEquals(3, sPlayer.trackNames.size());
	}

	@Test
	public void aStreamThatFailsToLoadMovesOnToTheNextEpisode() {
		// Preparing this source throws, so playback has to move on to the next episode, The First
		// Experiment.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("http://localhost/episodes/science-2.mp3")),
				new java.io.IOException("unreadable"));
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		ActivityPlayer player = launch(ActivityPlayer.class, streamSoundWaves(episods));
		waitFor(() -> service.sPlayer.track.isPlaying() && text(player, R.id.tvMp3Title).equals("The First Experiment"));
	}

	@Test
	public void streamingWithoutAConnectionReturnsToTheEpisodes() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		Intent stream = streamSoundWaves(episods);
		// The connection is dropped after the intent is built but before the player starts.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ActivityPlayer player = launch(ActivityPlayer.class, stream);
		assertEquals(app.getString(R.string.no_innernet), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Intent back; // the player that could not attach also falls back to MainActivity
		// Several activities may have been started, and they are read in order until the one that
		// returns to ActivityEpisods.
		do
			back = shadowOf(player).getNextStartedActivity();
		while (!back.getComponent().getClassName().equals(ActivityEpisods.class.getName()));
		assertTrue(back.getBooleanExtra("fromPlayers", false));
		assertTrue(player.isFinishing());
	}

	private static int centre(Drawable cover) {
		// Returns the ARGB value of the middle pixel. It throws ClassCastException unless the
		// drawable is a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) cover).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void smallPlayerControlsTheTrackAndASwipeClosesIt() throws Exception {
		ActivityPlayer player = playDownloads();
		ServicePlayer sPlayer = service.sPlayer;
		// Back from the player opens the episode screen, where the small player bar shows the
		// current track.
		player.onBackPressed();
		ActivityEpisods episods = launch(ActivityEpisods.class, shadowOf(player).getNextStartedActivity());
		View bar = episods.findViewById(R.id.lvSmallPlayer);
		assertTrue(bar.isShown());
		assertEquals("The First Experiment", text(episods, R.id.tvSmallMp3Title));
		assertEquals("Science Hour", text(episods, R.id.tvSmallMp3Author));

		episods.onClickPlay(episods.findViewById(R.id.imgSmallPlayStop));
		assertFalse(sPlayer.track.isPlaying());
		episods.onClickPlay(episods.findViewById(R.id.imgSmallPlayStop));
		assertTrue(sPlayer.track.isPlaying());
		episods.onClickPlay(episods.findViewById(R.id.imgSmallPlayNext));
		waitFor(() -> text(episods, R.id.tvSmallMp3Title).equals("Sound Waves"));

		// Tapping the bar opens the full player.
		bar.performClick();
		assertEquals(ActivityPlayer.class.getName(),
				shadowOf(episods).getNextStartedActivity().getComponent().getClassName());

		// A drag from x 1 to 90 percent of the screen width, all with one time stamp, counts as a
		// swipe.
		int width = Utiles.getWidth(episods);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, width * 0.9f, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, width * 0.9f, 10, 0));
		// The swipe hides the bar, releases the track and removes the call listener.
		assertFalse(bar.isShown());
		assertNull(sPlayer.track);
		assertEquals(0, callListeners());
	}
}
