/*
 * Sets up process-wide state once in onCreate and shares it through static fields and accessors:
 * deserialized settings, fonts, audio and video extension lists, the notification manager, the
 * open podcasts.db database and the first Category title. Other classes read these statically,
 * e.g. Mp3Downloader uses getOpenDatabase, getNotificationManager and getAllSettings, so they are
 * null until onCreate has run. The database stays open for the life of the process and is closed
 * in onTerminate.
 */
package org.talvitec.upods;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.List;

public class MySingltone extends Application {

	private static SQLiteDatabase database;
	// Set and read by the player's background tasks and the UI thread.
	private static volatile boolean isNextTrack;
	private static Settings allSettings;
	private static boolean playIsStarted;
	public static List<String> audeoFormats;
	public static List<String> videoFormats;
	private static boolean smallPlayerAnimation;
	private static NotificationManager notificationManager;
	private static DataBaseHelper myHelper;
	public static final String FILE_NAME = "settings";
	private static Typeface robotoLight;
	private static boolean videoFlag;
	private static Typeface robotoMedium;

	private static String startCategory;

	@Override
	public void onCreate() {
		super.onCreate();
		setSettings();
		videoFlag = false;
		robotoMedium = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Medium.ttf");
		robotoLight = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		// Arrays.asList returns a fixed-size list backed by the array, so adding or removing
		// throws.
		audeoFormats = Arrays.asList(this.getResources().getStringArray(
				R.array.audeo_extensions));
		videoFormats = Arrays.asList(this.getResources().getStringArray(
				R.array.video_extensions));
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		smallPlayerAnimation = true;
		// An SQLiteException is swallowed and an IOException only printed, leaving database or
		// startCategory null when setup stops early.
		try {

			// createDataBase and openDataBase run before getWritableDatabase; the handle kept in
			// database is the one getOpenDatabase returns.
			myHelper = new DataBaseHelper(this, "podcasts.db");

			myHelper.createDataBase();
			myHelper.openDataBase();

			database = myHelper.getWritableDatabase();
			Cursor cursor = database.rawQuery("Select * from Category", null);

			cursor.moveToFirst();
			// Only the first row of Category is read; its title becomes the start category.
			startCategory = cursor.getString(cursor.getColumnIndex("title"));
			cursor.close();
		} catch (SQLiteException e) {

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads the Settings object serialized in the app-private file settings; on any failure, such
	 * as a missing file on first run, it builds defaults, writes them to that file and uses them.
	 */
	public void setSettings() {
		FileInputStream fis = null;
		try {
			fis = this.openFileInput(FILE_NAME);
			ObjectInputStream is = new ObjectInputStream(fis);
			allSettings = (Settings) is.readObject();
			is.close();
		} catch (Exception e) {
			Utiles.closeQuietly(fis);
			Settings tempSettings = new Settings();
			tempSettings.wifiOnly = false;
			tempSettings.wifiOnlyStreaming = false;
			tempSettings.showKeepWarning = true;
			tempSettings.updateInterval = 24;
			// 0 means no episode limit in Mp3Downloader's cleanup.
			tempSettings.maxEpisods = 0;
			tempSettings.firstRun = true;

			try {

				FileOutputStream fos = this.openFileOutput(FILE_NAME,
						Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(tempSettings);

				os.close();
				// Assigned only after the write succeeds; if writing fails, allSettings keeps its
				// old value, which is null on a first start.
				allSettings = tempSettings;

			} catch (Exception e1) {

				e1.printStackTrace();
			}

		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Closes the shared database only if it was opened.
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	public static SQLiteDatabase getOpenDatabase() {

		return database;
	}

	public static boolean isPlayStarted() {
		return playIsStarted;
	}

	public static void setPlayIsStarted(boolean playIsStarted) {
		MySingltone.playIsStarted = playIsStarted;
	}

	public static boolean isNextTrack() {
		return isNextTrack;
	}

	/**
	 * Writes take the class lock, while reads go through the volatile field without one.
	 */
	public synchronized static void setNextTrack(boolean isNextTrack) {
		MySingltone.isNextTrack = isNextTrack;
	}

	public static Settings getAllSettings() {
		return allSettings;
	}


	public static boolean isSmallPlayerAnimation() {
		return smallPlayerAnimation;
	}

	public static void setSmallPlayerAnimation(boolean smallPlayerAnimation) {
		MySingltone.smallPlayerAnimation = smallPlayerAnimation;
	}

	public static NotificationManager getNotificationManager() {

		return notificationManager;
	}

	public static void setNotificationManager(
			NotificationManager notificationManager) {
		MySingltone.notificationManager = notificationManager;
	}

	public static String getStartCategory() {
		return startCategory;
	}

	public static void setStartCategory(String startCategory) {
		MySingltone.startCategory = startCategory;
	}

	public static Typeface getRobotoLight() {
		return robotoLight;
	}
	public static Typeface getRobotoMedium() {
		return robotoMedium;
	}

	public static boolean isVideoFlag() {
		return videoFlag;
	}

	public static void setVideoFlag(boolean videoFlag) {
		MySingltone.videoFlag = videoFlag;
	}

}
