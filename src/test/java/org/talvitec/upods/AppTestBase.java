/*
 * Base class for every test. Robolectric runs each test with the DeviceTelephony shadow, and
 * WebStandIn is started once per class, with its returned folder kept in web. Before each test,
 * the app's static fields are reset, the Podcasts folder on external storage is wiped, and one
 * DownloadService is created and registered so that bindService returns its binder. The helpers
 * launch activities, run the main looper in 20 ms steps, confirm a long-press removal, and poll
 * for background results within 10 seconds.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import webstandin.WebStandIn;

/**
 * The host's part for the tests: the web stand-in, call states reported as a device reports them, the
 * DownloadService that Android would create for startService/bindService, fresh statics as in a new
 * process, and waiting for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.DeviceTelephony.class)
public abstract class AppTestBase {

	/** A device reports the current call state to a new listener through the main looper, after listen returns. */
	@Implements(TelephonyManager.class)
	public static class DeviceTelephony extends ShadowTelephonyManager {
		@Override
		protected void initListener(PhoneStateListener listener, int flags) {
			// Posting delays the first callback until the looper runs, so code that registers a
			// listener is never called back from inside listen.
			new Handler(Looper.getMainLooper()).post(() -> super.initListener(listener, flags));
		}
	}

	protected static File web;
	protected Application app;
	protected DownloadService service;

	@BeforeClass
	public static void startWeb() throws Exception {
		web = WebStandIn.start();
	}

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// Statics outlive a test in the same JVM. Each is set back to null, and
		// startfragmentposition to 1, so no test sees what an earlier one left.
		ViwerFragmentAdapter.currentCategory = null;
		ViwerFragmentAdapter.currentCategoryTranslate = null;
		PodcastFinder.lvAdapter = null;
		PodcastFinder.footer = null;
		MainActivity.startfragmentposition = 1;
		ActivityEpisods.myAdapter = null;
		EpisodsGetter.header = null;
		Mp3Downloader.currentEpisodName = null;
		ServicePlayer.path = null;
		PodcastItems.currentIcon = null;
		// Removes Podcasts and everything under it, so file counts in the tests start from an
		// empty folder.
		deleteAll(new File(Environment.getExternalStorageDirectory(), "Podcasts"));
		// setupService runs onCreate. Registering its binder makes a bindService call from app
		// code connect to this same instance, the one the tests inspect.
		service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
	}

	/** A device without earlier downloads. */
	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		// listFiles returns null for a plain file or a missing folder, which ends the recursion.
		// Children are removed before their folder because delete fails on a non-empty directory.
		for (int i = 0; children != null && i < children.length; i++)
			deleteAll(children[i]);
		file.delete();
	}

	/** The process ends: the player's background tasks stop with it. */
	@After
	public void endProcess() {
		// Only a player with a loaded track is stopped.
		if (service.sPlayer.track != null)
			service.sPlayer.stopPlayer(false);
	}

	/** MainActivity on a start after the first one (help already shown). */
	protected MainActivity launchMain() {
		MySingltone.getAllSettings().firstRun = false;
		return launch(MainActivity.class, null);
	}

	protected <T extends Activity> T launch(Class<T> activity, Intent intent) {
		// setup() takes the activity through create, start, resume and becoming visible; idle then
		// runs whatever those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		idle();
		return controller.get();
	}

	/** Runs what the main looper has due, animation frames included (the action bar menu is built on one). */
	protected static void idle() {
		// Advancing 20 ms runs the tasks and frames due within that span, not only those due right
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** A long press on a row, consumed so that no tap follows, confirmed in the dialog that asks. */
	protected static void removeWithLongPress(ListView list, int position) {
		// The long-click listener must return true, which keeps a click from following. The
		// position is also passed as the id.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
		idle();
		// The latest alert is taken to be the confirmation that the long press opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	protected static void waitFor(BooleanSupplier condition) {
		// The limit is 10 s of wall-clock time. Each round sleeps 20 ms so background threads can
		// progress, then idles the looper so their posted results arrive; without idle, conditions
		// set on the main thread would never become true.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}
}
