/*
 * Drives downloads end to end through ActivityEpisods. Tapping an episode's button moves it from
 * DOWNLOAD through WAITING to PLAY while DownloadService works through its queue, and the tests
 * check the saved file, the Downloaded rows, downl_number and the notification. Other cases cover
 * cancelling a queued or running download, the Wi-Fi-only refusal, the limit on kept episodes with
 * its warning, the Downloaded page's two kinds of removal, and opening PDF and video downloads.
 * Helpers find an episode's button, read a single number with SQL and poll the button text through
 * waitFor.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DownloadsTest extends AppTestBase {

	static Button button(ActivityEpisods episods, int position) {
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		// A row that is off screen has no child view, so setSelection scrolls it into view and
		// idle lays it out before the lookup. Example: position 5 with first visible position 3 is
		// child 2. The button is found by an id equal to the episode's position.
		if (list.getChildAt(position - list.getFirstVisiblePosition()) == null)
			list.setSelection(position);
		idle();
		return (Button) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(position);
	}

	static File podcastFolder(String podcast) {
		return new File(Environment.getExternalStorageDirectory(), "Podcasts/" + podcast);
	}

	static int count(String sql, String... args) {
		// Reads column 0 of the first row, so the query must return exactly one row, such as a
		// count(*) or a single downl_number.
		Cursor cursor = MySingltone.getOpenDatabase().rawQuery(sql, args);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/** Taps DOWNLOAD of an episode and waits until its button shows PLAY. */
	static void download(ActivityEpisods episods, int position) {
		button(episods, position).performClick();
		waitFor(() -> button(episods, position).getText().toString().equals("PLAY"));
	}

	@Test
	public void downloadSavesTheFileRowAndShowsPlay() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		Button download = button(episods, 0);
		download.performClick();
		// WAITING is shown at once, before any looper turn.
		assertEquals("WAITING", download.getText().toString());
		waitFor(() -> button(episods, 0).getText().toString().equals("PLAY"));

		File file = new File(podcastFolder("Science Hour"), "Light and Colour.mp3");
		assertEquals(125110, file.length());
		assertEquals(1, count("SELECT count(*) FROM Downloaded WHERE title = 'Light and Colour'"));
		assertEquals(1, count("SELECT downl_number FROM All_podcasts WHERE title = 'Science Hour'"));
		assertTrue(shadowOf(MySingltone.getNotificationManager()).getNotification(125) != null);
	}

	@Test
	public void tappingWaitingCancelsTheQueuedDownload() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		Button first = button(episods, 0);
		Button second = button(episods, 1);
		// No looper turn between the taps, so the first download is still running.
		first.performClick();
		second.performClick();
		assertEquals("WAITING", second.getText().toString());
		// The one queued entry is the second tap's, since the first download is already running.
		assertEquals(1, DownloadService.downloadsQueue.size());
		// A tap on a WAITING button takes its entry off the queue and restores DOWNLOAD.
		second.performClick();
		assertEquals("DOWNLOAD", second.getText().toString());
		assertEquals(0, DownloadService.downloadsQueue.size());
		waitFor(() -> button(episods, 0).getText().toString().equals("PLAY"));
		// isFirstInQueue is true when no download is running, as the Wi-Fi test shows before
		// anything starts, so the folder check sees the final state.
		waitFor(() -> DownloadService.isFirstInQueue);
		// Only the first file exists; the cancelled episode was never written.
		assertEquals(Arrays.asList("Light and Colour.mp3"), Arrays.asList(podcastFolder("Science Hour").list()));
	}

	@Test
	public void wifiOnlyRefusesWithoutWifi() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		// The setting is changed after the list opens, and the download button reads it when
		// tapped.
		MySingltone.getAllSettings().wifiOnly = true;
		button(episods, 0).performClick();
		assertEquals(app.getString(R.string.wifi_only), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("DOWNLOAD", button(episods, 0).getText().toString());
		// Nothing was started, so the service still reports no running download.
		assertTrue(DownloadService.isFirstInQueue);
	}

	@Test
	public void pastTheLimitTheOldestAndRowsWithoutFilesGoAndTheWarningCanBeTurnedOff() throws Exception {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		// Two episodes are downloaded, and then one file is deleted outside the app, leaving a
		// Downloaded row without a file.
		download(episods, 2);
		download(episods, 1);
		assertTrue(new File(podcastFolder("Science Hour"), "Sound Waves.mp3").delete()); // gone by hand
		// With a limit of 1 and two rows already kept, the next tap first shows the keep warning.
		MySingltone.getAllSettings().maxEpisods = 1;

		button(episods, 0).performClick();
		idle();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.keep_last_text), shadowOf(warning).getMessage().toString());
		((CheckBox) ((android.view.ViewGroup) shadowOf(warning).getView()).getChildAt(0)).setChecked(true);
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		((MySingltone) app).setSettings();
		assertFalse(MySingltone.getAllSettings().showKeepWarning);

		waitFor(() -> button(episods, 0).getText().toString().equals("PLAY"));
		waitFor(() -> DownloadService.isFirstInQueue);
		// The earlier kept file and its row go, and the row whose file was deleted by hand goes as
		// well, while the new download remains.
		assertFalse(new File(podcastFolder("Science Hour"), "The First Experiment.mp3").exists());
		assertEquals(0, count("SELECT count(*) FROM Downloaded WHERE title = 'The First Experiment'"));
		assertEquals(0, count("SELECT count(*) FROM Downloaded WHERE title = 'Sound Waves'"));
		assertEquals(2, count("SELECT downl_number FROM All_podcasts WHERE title = 'Science Hour'"));
	}

	@Test
	public void waitListStartsAtTheFirstEpisodeStillWaitingAndCancellingTheRunningOneStopsIt() {
		Bundle extras = new Bundle();
		// Queue entries are built directly, without any download. getWaitLis lists the third
		// argument of each entry of the named podcast, so Tech Weekly's 4 is left out.
		DownloadService.downloadsQueue.add(service.new DownloadInfoHolder(new Episod(), "Science Hour", 1, extras));
		DownloadService.downloadsQueue.add(service.new DownloadInfoHolder(new Episod(), "Science Hour", 2, extras));
		DownloadService.downloadsQueue.add(service.new DownloadInfoHolder(new Episod(), "Tech Weekly", 4, extras));
		assertEquals(Arrays.asList(1, 2), service.getWaitLis("Science Hour"));
		// With index 1, the list starts after the first queue entry, so [1, 2] becomes [2].
		DownloadService.index = 1; // the first of the queue has started
		assertEquals(Arrays.asList(2), service.getWaitLis("Science Hour"));

		// isFirstInQueue false with myMp3 set stands for a running download. cancaleWait(1) then
		// cancels that task instead of a queue entry, and the wait list is unchanged.
		DownloadService.isFirstInQueue = false;
		DownloadService.myMp3 = new Mp3Downloader(service, new Episod(), "Science Hour", 1, extras);
		service.cancaleWait(1);
		assertTrue(DownloadService.myMp3.isCancelled());
		assertEquals(Arrays.asList(2), service.getWaitLis("Science Hour"));
	}

	@Test
	public void cancellingARunningDownloadDeletesItsPartialFile() throws Exception {
		java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
		// Port 0 lets the system choose a free port, which is read back through getLocalPort.
		try (java.net.ServerSocket slowHost = new java.net.ServerSocket(0)) {
			// Each request gets 4 KB of a 100 KB episode; the rest waits until the download is cancelled.
			new Thread(() -> {
				java.util.List<java.net.Socket> open = new java.util.ArrayList<>();
				try {
					while (true) {
						java.net.Socket request = slowHost.accept();
						open.add(request);
						request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
						request.getOutputStream().write(new byte[4096]);
						// The second connection is held open until the latch opens; then 4 more KB
						// are written and every socket is closed, so the download's blocked read
						// ends.
						if (open.size() == 2) {
							cancelled.await();
							request.getOutputStream().write(new byte[4096]);
							for (java.net.Socket socket : open)
								socket.close();
						}
					}
				} catch (Exception e) {
					// the test is over
				}
			}).start();
			// A copy of the lab-notes feed, with its episode link pointed at this server, is
			// served as slow.xml and deleted once the episode list has loaded it.
			String feed = new String(java.nio.file.Files.readAllBytes(new File(web, "feeds/lab-notes.xml").toPath()))
					.replace("http://localhost/episodes/science-1.mp3", "http://localhost:" + slowHost.getLocalPort() + "/slow.mp3");
			java.nio.file.Files.write(new File(web, "feeds/slow.xml").toPath(), feed.getBytes());
			ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Slow Show", "http://localhost/feeds/slow.xml");
			new File(web, "feeds/slow.xml").delete();
			File partial = new File(podcastFolder("Slow Show"), "Notebook.mp3");
			button(episods, 0).performClick();
			// The first 4 KB on disk shows the download is running.
			waitFor(() -> partial.length() == 4096);
			// A tap while running cancels the download, and the latch then lets the server finish
			// so the blocked read returns.
			button(episods, 0).performClick();
			cancelled.countDown();
			waitFor(() -> DownloadService.isFirstInQueue);
			// The partial file is gone and the button shows DOWNLOAD again.
			assertFalse(partial.exists());
			assertEquals("DOWNLOAD", button(episods, 0).getText().toString());
		}
	}

	/** Two episodes downloaded, then back on MainActivity. */
	private MainActivity mainAfterTwoDownloads() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		download(episods, 0);
		download(episods, 1);
		episods.onBackPressed();
		// onBackPressed only records the MainActivity intent, which is launched here as the next
		// screen.
		return launch(MainActivity.class, shadowOf(episods).getNextStartedActivity());
	}

	@Test
	public void downloadedPageListsThePodcastAndRemovingAnEpisodeDeletesIt() {
		MainActivity main = mainAfterTwoDownloads();
		ListView downloaded = (ListView) main.findViewById(R.id.lv_downloaded);
		assertEquals(1, downloaded.getAdapter().getCount());
		// getView builds a row to pass as the clicked view, and the click records an
		// ActivityEpisods intent marked fromDownloaded.
		downloaded.performItemClick(downloaded.getAdapter().getView(0, null, downloaded), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertTrue(open.getBooleanExtra("fromDownloaded", false));

		ActivityEpisods fromDownloads = launch(ActivityEpisods.class, open);
		ListView list = (ListView) fromDownloads.findViewById(R.id.lvEpisods);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("PLAY", button(fromDownloads, 0).getText().toString());

		// Removing one episode from the downloads list deletes its file and its row and lowers
		// downl_number from 2 to 1.
		removeWithLongPress(list, 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, podcastFolder("Science Hour").list().length);
		assertEquals(1, count("SELECT count(*) FROM Downloaded"));
		assertEquals(1, count("SELECT downl_number FROM All_podcasts WHERE title = 'Science Hour'"));
	}

	@Test
	public void removingAPodcastFromTheDownloadedPageDeletesAllItsDownloads() {
		ListView downloaded = (ListView) mainAfterTwoDownloads().findViewById(R.id.lv_downloaded);
		// A long press on the podcast row deletes all its files and rows and sets downl_number to
		// 0.
		removeWithLongPress(downloaded, 0);
		assertEquals(0, downloaded.getAdapter().getCount());
		assertEquals(0, podcastFolder("Science Hour").list().length);
		assertEquals(0, count("SELECT count(*) FROM Downloaded"));
		assertEquals(0, count("SELECT downl_number FROM All_podcasts WHERE title = 'Science Hour'"));
	}

	@Test
	public void pdfOpensItsViewerAndVideoOpensTheVideoPlayer() {
		ActivityEpisods episods = EpisodesTest.openEpisodes(this, "History Talks", "http://localhost/feeds/history.xml");
		download(episods, 0);
		download(episods, 1);

		// The first History Talks download is a PDF, opened with ACTION_VIEW and the PDF type; the
		// second, a video, goes to ActivityVideoPlayer with its path.
		button(episods, 0).performClick();
		Intent pdf = shadowOf(episods).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertTrue(new File(pdf.getData().getPath()).getName().equals("Reading List.pdf"));

		button(episods, 1).performClick();
		Intent video = shadowOf(episods).getNextStartedActivity();
		assertEquals(ActivityVideoPlayer.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("path").endsWith("Old Maps.mp4"));
		ActivityVideoPlayer player = launch(ActivityVideoPlayer.class, video);
		// Back from the video player reopens the episode list.
		player.onBackPressed();
		assertEquals(ActivityEpisods.class.getName(),
				shadowOf(player).getNextStartedActivity().getComponent().getClassName());
	}
}
