/*
 * Exercises the left menu's two entries and the background update alarm. useLeftMenu opens the
 * menu through the home button, taps an entry by position and checks that the menu closes; addFeed
 * builds on it to type a feed address into the add dialog. The tests cover adding feeds and
 * removing them with a long press, a failing address, saving settings and reading them back
 * through setSettings, and the help round trip from settings. They also cover the alarm that
 * checks favourites for newer episodes and posts a notification leading to the favourites page.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedSettingsUpdateTest extends AppTestBase {

	private void useLeftMenu(MainActivity main, int entry) {
		shadowOf(main).clickMenuItem(android.R.id.home);
		// The rows are looked up inside menu_frame, because the category menu in menu_frame_two
		// also holds an android.R.id.list.
		ListView menu = (ListView) main.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		// getChildAt needs the row to be laid out. Entry 0 opens settings and entry 1 opens the
		// add-feed dialog.
		menu.performItemClick(menu.getChildAt(entry), entry, entry);
		idle();
		// Every choice must close the menu again.
		assertFalse(menu.isShown());
	}

	private void addFeed(MainActivity main, String address) {
		useLeftMenu(main, 1);
		// The add dialog's only view is the EditText that takes the address.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void feedAddressIsFiledUnderAddedAndShownThenALongPressRemovesIt() {
		MainActivity main = launchMain();
		addFeed(main, "http://localhost/feeds/history.xml");
		ListView list = (ListView) main.findViewById(R.id.lv_main_podcasts);
		// Adding a feed switches the main list to the "Added" category, so the wait needs both the
		// switch and the new row.
		waitFor(() -> "Added".equals(ViwerFragmentAdapter.currentCategory) && list.getAdapter().getCount() == 1);
		PodcastItems added = (PodcastItems) list.getItemAtPosition(0);
		assertEquals("History Talks", added.title);
		assertEquals("Stories from the past, told by those who study it.", added.discription);
		assertEquals("http://localhost/feeds/history.xml", added.url);
		// isExplict comes from the feed, since storePodcast-style rows would hold "false".
		assertEquals("true", added.isExplict);
		assertTrue(added.icon.length > 0);
		// DownloadsTest.count runs the count query, so the stored rows are checked against what
		// the list shows.
		assertEquals(1, DownloadsTest.count("SELECT count(*) FROM All_podcasts WHERE category = 'Added'"));

		// Removal must empty both the list and the stored rows.
		removeWithLongPress(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, DownloadsTest.count("SELECT count(*) FROM All_podcasts WHERE category = 'Added'"));

		// A feed without any cover is added with the fallback cover.
		addFeed(main, "http://localhost/feeds/lab-notes.xml");
		// The list was emptied just before, so a single row means the second feed has arrived.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Lab Notes", ((PodcastItems) list.getItemAtPosition(0)).title);
		assertTrue(((PodcastItems) list.getItemAtPosition(0)).icon.length > 0);
		// No toast at all, because a missing cover is not treated as an error.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badFeedAddressToastsAnError() {
		MainActivity main = launchMain();
		addFeed(main, "http://localhost/feeds/nothing-here.xml");
		// The toast appears once the fetch has failed, and that is what the wait detects.
		waitFor(() -> app.getString(R.string.impossiable_add).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, DownloadsTest.count("SELECT count(*) FROM All_podcasts WHERE category = 'Added'"));
		// A failed add leaves the start category in place.
		assertEquals("Popular", ViwerFragmentAdapter.currentCategory);
	}

	@Test
	public void settingsAreSavedAndReadByTheNextStartAndHelpReturnsToThem() {
		MainActivity main = launchMain();
		useLeftMenu(main, 0);
		Intent open = shadowOf(main).getNextStartedActivity();
		ActivitySettings settings = launch(ActivitySettings.class, open);
		// 24 is the interval shown when nothing has been saved yet.
		assertEquals("24", ((EditText) settings.findViewById(R.id.etUpdateInterval)).getText().toString());
		((EditText) settings.findViewById(R.id.etUpdateInterval)).setText("6");
		((EditText) settings.findViewById(R.id.etMaxEpisods)).setText("3");
		((CheckBox) settings.findViewById(R.id.cbWifiOnly)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbWifiOnlyStreaming)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbKeepWarning)).setChecked(false);
		// Saving finishes the screen and starts DownloadService, which arms the update alarm with
		// the interval.
		settings.findViewById(R.id.btnSaveSettings).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(DownloadService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());

		((MySingltone) app).setSettings();
		// Read after setSettings has reloaded the stored values, so these checks show the values
		// were written and not only kept in memory.
		Settings saved = MySingltone.getAllSettings();
		assertEquals(6, saved.updateInterval);
		assertEquals(3, saved.maxEpisods);
		assertTrue(saved.wifiOnly);
		assertTrue(saved.wifiOnlyStreaming);
		assertFalse(saved.showKeepWarning);

		settings = launch(ActivitySettings.class, open);
		settings.findViewById(R.id.btnOpenHelp).performClick();
		Intent help = shadowOf(settings).getNextStartedActivity();
		// isFromSettings makes back from HelpActivity return to the settings screen instead of the
		// main screen.
		assertTrue(help.getBooleanExtra("isFromSettings", false));
		HelpActivity helpActivity = launch(HelpActivity.class, help);
		helpActivity.onBackPressed();
		assertEquals(ActivitySettings.class.getName(),
				shadowOf(helpActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmFindsAFavouriteWithANewerEpisodeAndItsNotificationOpensFavourites() throws Exception {
		// The stored favourite's last_update is the same day as the feed's newest item, so the
		// feed has nothing new for it yet.
		long id = MainScreenTest.storePodcast("Science Hour", "Science", "true", 0);
		MySingltone.getOpenDatabase().execSQL("UPDATE All_podcasts SET last_update = '2026-08-03' WHERE id = " + id);
		File feed = new File(web, "feeds/science.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// String.replace changes every "<item>", so a New Stars item with a later pubDate is
		// inserted ahead of each existing item. The original text is kept so the finally block can
		// restore it.
		Files.write(feed.toPath(), xml.replace("<item>", "<item>\n<title>New Stars</title>\n"
				+ "<pubDate>Mon, 10 Aug 2026 08:00:00 +0000</pubDate>\n</item>\n<item>").getBytes(StandardCharsets.UTF_8));
		try {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			// With no saved settings the alarm repeats every 24 hours, which is 24 * 3600000
			// milliseconds.
			assertEquals(24 * 3600000L, alarm.interval);
			// Sending the pending operation runs the same update that a real alarm would start.
			alarm.operation.send();
			// Exactly one row becomes flagged as updated, and its last_update moves to the New
			// Stars day.
			waitFor(() -> DownloadsTest.count("SELECT count(*) FROM All_podcasts WHERE isUpdated = 'true'") == 1);
			assertEquals(1, DownloadsTest.count("SELECT count(*) FROM All_podcasts WHERE last_update = '2026-08-10'"));
			// The update notification is posted under id 100 once the flag has been stored.
			waitFor(() -> shadowOf(MySingltone.getNotificationManager()).getNotification(100) != null);
			Notification notification = shadowOf(MySingltone.getNotificationManager()).getNotification(100);

			// Opening the notification's saved intent must land on page 0 and cancel the
			// notification.
			MainActivity main = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
			assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
			assertEquals(null, shadowOf(MySingltone.getNotificationManager()).getNotification(100));
			ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
			PodcastItems updated = ((ViwerFragmentAdapter) pager.getAdapter()).getData(0).get(0);
			assertTrue(updated.isUpdated);
			int highlighted = 0;
			// The pager keeps several pages as children. For each one, the loop descends through
			// first children until it reaches the page's ListView.
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				while (!(page instanceof ListView))
					page = ((ViewGroup) page).getChildAt(0);
				// A page counts when its first row is the updated item and that row is painted in
				// lv_selected.
				if (((ListView) page).getCount() > 0 && ((ListView) page).getItemAtPosition(0) == updated
						&& ((ColorDrawable) ((ListView) page).getChildAt(0).getBackground())
								.getColor() == app.getResources().getColor(R.color.lv_selected))
					highlighted++;
			}
			// Only one page may highlight the item, even though every kept page is checked.
			assertEquals(1, highlighted);
		} finally {
			// Restored even when an assertion fails, so the shared science feed stays unchanged
			// for other tests.
			Files.write(feed.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void changedIntervalStillArmsTheAlarmForTheReceiver() {
		// The service is created while the interval is 0. Any alarm already scheduled is cleared,
		// so the only alarm seen afterwards is the one armed next.
		MySingltone.getAllSettings().updateInterval = 0;
		DownloadService neverArmed = Robolectric.setupService(DownloadService.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.getScheduledAlarms().clear();

		MySingltone.getAllSettings().updateInterval = 12;
		// A later start command with interval 12 must arm a repeating alarm of 12 * 3600000
		// milliseconds, which is 12 hours.
		neverArmed.onStartCommand(new Intent(app, DownloadService.class), 0, 1);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(12 * 3600000L, alarm.interval);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MIntentReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("org.talvitec.upods.StartUpdate", fired.getAction());
		// The alarm sends a broadcast with the StartUpdate action to MIntentReceiver, not a
		// service start.
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
	}
}
