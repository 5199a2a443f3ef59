/*
 * Drives the episode screen of a stored podcast from start to finish. A podcast row is written to
 * the database, the main list is launched on the "Added" category, its first row is tapped, and
 * the intent that tap starts is given to ActivityEpisods. The feed loads in the background, so
 * each test waits for the static ActivityEpisods.myAdapter, or for EpisodsGetter.header when
 * loading fails, before it reads the list. The tests check the listed episodes, the info and notes
 * dialogs, the charset fallback, the try-again header, favouriting, and unbinding when the screen
 * is left early.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EpisodesTest extends AppTestBase {

	/** Opens a stored podcast from its category list, as a tap on its row does. */
	static Intent openFromCategory(AppTestBase test, String title, String link) {
		// storePodcast always writes the science feed link, so the row's link is rewritten here to
		// the requested feed. The row is stored as non-favourite with no downloads, so it shows up
		// under its "Added" category.
		long id = MainScreenTest.storePodcast(title, "Added", "false", 0);
		MySingltone.getOpenDatabase().execSQL("UPDATE All_podcasts SET link = ? WHERE id = ?",
				new Object[] { link, id });
		// Set before launch so the main list opens on "Added", where this podcast is the only row
		// and therefore sits at position 0.
		ViwerFragmentAdapter.currentCategory = "Added";
		MainActivity main = test.launchMain();
		ListView list = (ListView) main.findViewById(R.id.lv_main_podcasts);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Returns the intent without starting it, so callers can launch it themselves or drive its
		// lifecycle by hand.
		return shadowOf(main).getNextStartedActivity();
	}

	static ActivityEpisods openEpisodes(AppTestBase test, String title, String link) {
		ActivityEpisods episods = test.launch(ActivityEpisods.class, openFromCategory(test, title, link));
		// myAdapter stays null until the feed has been fetched and parsed, so the list would be
		// empty without this wait.
		waitFor(() -> ActivityEpisods.myAdapter != null);
		return episods;
	}

	/**
	 * Finds the view by id under the given root and reads its text. It throws ClassCastException
	 * if that view is not a TextView, and NullPointerException if no view has that id.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void feedEpisodesAreListed() {
		ActivityEpisods episods = openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		// The science feed holds three items, and row 0 shows the first of them.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Light and Colour", text(row, R.id.txtEpisodTitle));
		assertEquals(" 00:12:30 ", text(row, R.id.tvEpisodDuration));
		assertEquals("Mon, 03 Aug 2026 | 0.1 MB", text(row, R.id.tvUpdateLength));
		assertEquals("DOWNLOAD", text(row, 0)); // a download button takes its position as id
		assertEquals("Science Hour", text(episods.getWindow().getDecorView(), R.id.tvPodcastTitleInEpisods));

		// The notes menu item opens a dialog with the podcast title and the summary that
		// storePodcast wrote as the title plus " summary".
		shadowOf(episods).clickMenuItem(R.id.item_notes);
		idle();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Science Hour", shadowOf(info).getTitle().toString());
		assertEquals("Science Hour summary", shadowOf(info).getMessage().toString());
	}

	@Test
	public void leavingBeforeTheServiceConnectsPausesAndUnbinds() {
		Intent intent = openFromCategory(this, "Science Hour", "http://localhost/feeds/science.xml");
		// The whole lifecycle runs in one chain with no idling in between, so the activity is
		// destroyed before its service connection can complete.
		ActivityEpisods episods = Robolectric.buildActivity(ActivityEpisods.class, intent).create().start().resume()
				.pause().stop().destroy().get();
		// The activity itself is the ServiceConnection. It must be gone from the bound connections
		// after destroy, even though it never connected.
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(episods));
	}

	@Test
	public void aFeedThatIsNotUtf8IsReadAgainAsLatin1WithoutDoubles() throws Exception {
		// The bad byte comes after the parser's first buffer, so the first episode is already read.
		String feed = "<?xml version=\"1.0\"?><rss><channel><title>Cafe</title>"
				+ "<item><title>Opening</title><description>" + "x".repeat(20000) + "</description></item>"
				+ "<item><title>Caf\u00e9 Corner</title></item></channel></rss>";
		// The file is written as ISO-8859-1, so the é byte is not valid UTF-8. The 20000-character
		// description makes sure the parser has already delivered the first item before it reaches
		// that byte.
		java.nio.file.Files.write(new java.io.File(web, "feeds/latin1.xml").toPath(),
				feed.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		ActivityEpisods episods = openEpisodes(this, "Cafe", "http://localhost/feeds/latin1.xml");
		// Deleted once loaded, so no later test sees this feed.
		new java.io.File(web, "feeds/latin1.xml").delete();
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		// Two items, not three: reading the feed again as Latin-1 must replace the item parsed
		// before the failure, not add a second copy of it.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Caf\u00e9 Corner", ((Episod) list.getAdapter().getItem(1)).title);
	}

	@Test
	public void unreadableFeedShowsTryAgain() {
		ActivityEpisods episods = launch(ActivityEpisods.class,
				openFromCategory(this, "Lost Show", "http://localhost/feeds/lost.xml"));
		// The header view is static and is filled in only after loading has failed, so the wait
		// watches for its try-again button rather than for the adapter.
		waitFor(() -> EpisodsGetter.header.findViewById(R.id.btnTryAgain) != null);
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals("Try again", ((Button) EpisodsGetter.header.findViewById(R.id.btnTryAgain)).getText());
	}

	@Test
	public void starStoresNewPodcastAsFavouriteWithItsLastRelease() {
		// The favourite is stored with PodcastItems.currentIcon as its cover, so a bitmap has to
		// exist before the star is tapped.
		PodcastItems.currentIcon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Built by hand with podcastId 0 and with no stored row for this title, so the star has to
		// insert the podcast itself.
		Intent intent = new Intent(app, ActivityEpisods.class);
		intent.putExtra("podcatTitle", "Tech Weekly");
		intent.putExtra("podcatLink", "http://localhost/feeds/tech.xml");
		intent.putExtra("podcatDiscription", "");
		intent.putExtra("podcastId", 0);
		intent.putExtra("podcastExplict", "false");
		intent.putExtra("fromDownloaded", false);
		ActivityEpisods episods = launch(ActivityEpisods.class, intent);
		waitFor(() -> ActivityEpisods.myAdapter != null);

		shadowOf(episods).clickMenuItem(R.id.item_favourite);
		// Storing happens off the UI thread, and lastUpdate returns null until a favourite row
		// with this title exists.
		waitFor(() -> lastUpdate("Tech Weekly") != null);
		// The stored value is a year-month-day date taken from the feed's items.
		assertEquals("2026-07-31", lastUpdate("Tech Weekly"));

		episods.onBackPressed();
		MainActivity main = launch(MainActivity.class, shadowOf(episods).getNextStartedActivity());
		ViwerFragmentAdapter pages = (ViwerFragmentAdapter) ((android.support.v4.view.ViewPager) main
				.findViewById(R.id.pager)).getAdapter();
		assertEquals("Tech Weekly", pages.getData(0).get(0).title);
		// The intent carried an empty description, so this text has to come from the fetched feed.
		assertEquals("News from the world of computers.", pages.getData(0).get(0).discription);
	}

	/**
	 * Reads last_update from the first favourite row with exactly this title, or returns null when
	 * there is no such row. The cursor is closed on both paths.
	 */
	static String lastUpdate(String title) {
		Cursor cursor = MySingltone.getOpenDatabase().rawQuery(
				"SELECT last_update FROM All_podcasts WHERE title = ? AND isFavourite = 'true'", new String[] { title });
		String date = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return date;
	}

	@Test
	public void tappingAnEpisodeShowsItsNotes() {
		ActivityEpisods episods = openEpisodes(this, "Science Hour", "http://localhost/feeds/science.xml");
		ListView list = (ListView) episods.findViewById(R.id.lvEpisods);
		// Position 1 is the second feed item. Tapping a row opens its notes instead of starting
		// playback.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(notes);
		assertTrue(notes.isShowing());
		assertEquals("Sound Waves", shadowOf(notes).getTitle().toString());
		assertEquals("How a voice travels through air and water.", shadowOf(notes).getMessage().toString());

		// With streaming limited to Wi-Fi, the dialog's positive button here only shows the
		// wifi_only_streaming toast and starts no player.
		MySingltone.getAllSettings().wifiOnlyStreaming = true;
		notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.wifi_only_streaming), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(episods).getNextStartedActivity());
	}
}
