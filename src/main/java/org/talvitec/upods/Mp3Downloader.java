/*
 * Downloads one podcast episode to external storage as a background task, reporting progress
 * through a status-bar notification and through broadcasts of CUSTOM_INTENT, then records the
 * result in the database. onPreExecute builds the notification, doInBackground streams the file
 * into /Podcasts/<podcast>/, and onPostExecute picks a cancel, error or success branch using
 * isCancelled and the wasError flag. On success it inserts the episode into Downloaded, raises the
 * podcast's download count and may remove an episode over the configured limit. The cancel path in
 * the read loop, the error branch and the success branch each end by calling
 * DownloadService.startNextDownload, so downloads run one after another.
 */
package org.talvitec.upods;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class Mp3Downloader extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private Episod episodToLoad;
	private String podcastName;
	private SQLiteDatabase myDataBase;
	private NotificationCompat.Builder mBuilder;
	private NotificationManager notificationManager;
	/**
	 * Fixed for every instance, so each download posts to, updates and cancels the same
	 * notification entry.
	 */
	private final int NOTIFICATION_ID;
	private int progress;
	/**
	 * Directory of the saved file, not the file itself; set in doInBackground, then stored in
	 * Downloaded.path, passed to ActivityPlayer and compared with ServicePlayer.path.
	 */
	private String episodPath;
	private final String DOWNLOAD;
	private final String PLAY;
	/**
	 * Keeps the podcast name as passed in, because doInBackground replaces podcastName with its
	 * Utiles.nameChecker form; the database lookups use this copy.
	 */
	private String originalPodcastTitle;
	/**
	 * Echoed back in broadcasts under the key positon so receivers can match the update to an
	 * item.
	 */
	private int postionOfDownloaded;
	public static final String CUSTOM_INTENT = "org.talvitec.upods.ProgressReceiver";
	/**
	 * Static so other classes can read which episode is downloading; the constructor sets it, and
	 * both the cancel path and onPostExecute reset it to null.
	 */
	public static String currentEpisodName;
	/**
	 * Set only in doInBackground's catch block; onPostExecute reads it on the UI thread to choose
	 * the error branch.
	 */
	private boolean wasError;
	private Bundle episodActivityExtras;

	public Mp3Downloader(Context context, Episod episodToLoad,
			String podcastName, int postion, Bundle episodActivityExtras) {
		this.mContext = context;
		this.DOWNLOAD = context.getResources().getString(R.string.download);
		this.NOTIFICATION_ID = 125;
		this.PLAY = context.getResources().getString(R.string.play);
		this.episodToLoad = episodToLoad;
		currentEpisodName = episodToLoad.title;
		this.podcastName = podcastName;
		progress = 0;
		this.originalPodcastTitle = podcastName;
		this.postionOfDownloaded = postion;
		wasError = false;
		this.episodActivityExtras = episodActivityExtras;
	}

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; used after a failure to choose between the two error messages.
	 */
	private boolean checkConnection() {

		ConnectivityManager conMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		if (networkInfo == null)
			return false;
		if (!networkInfo.isConnected())
			return false;
		if (!networkInfo.isAvailable())
			return false;

		return true;

	}

	protected void onPostExecute(Void result) {
		currentEpisodName = null;
		if (isCancelled()) {

			notificationManager.cancel(NOTIFICATION_ID);

		} else if (wasError) {

			notificationManager.cancel(NOTIFICATION_ID);
			String errotToShow;
			// With a working connection the failure is reported as the file not downloading,
			// otherwise as no connection.
			if (checkConnection()) {
				errotToShow = mContext.getResources().getString(
						R.string.file_cant_downloading);
			} else {
				errotToShow = mContext.getResources().getString(
						R.string.no_innernet);
			}
			Toast.makeText(mContext.getApplicationContext(), errotToShow,
					Toast.LENGTH_LONG).show();
			// Sends the DOWNLOAD label for this position, with the same keys as sendIntent.
			Intent intent = new Intent();
			intent.setAction(CUSTOM_INTENT);
			intent.putExtra("progress", DOWNLOAD);
			intent.putExtra("positon", postionOfDownloaded);
			mContext.getApplicationContext().sendBroadcast(intent);

			// The next queued download starts even though this one failed.
			DownloadService.startNextDownload();

		} else {
			// Must run before episodsCountController, which reads the downl_number this call
			// increments and uses the myDataBase field this call assigns.
			writeEpisodToDb();
			// Only a path containing .mp3 gets a tap action opening ActivityPlayer; other files
			// keep the ActivityEpisods intent set in downloadNotification.
			if (Utiles.getFullFilePath(episodPath + "/",
					Utiles.nameChecker(episodToLoad.title)).contains(".mp3")) {
				Intent notificationIntent = new Intent(
						mContext.getApplicationContext(), ActivityPlayer.class);
				notificationIntent.putExtra("bundle", episodActivityExtras);
				notificationIntent.putExtra("path", episodPath);
				notificationIntent.putExtra("episodTitle", episodToLoad.title);
				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext.getApplicationContext(), 0, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);
			}
			// setProgress(0, 0, false) removes the progress bar while the completed text is shown.
			mBuilder.setContentText(
					mContext.getResources().getString(
							R.string.downloaad_complete)).setProgress(0, 0,
					false);
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			DownloadService.downloadProgress = PLAY;
			// podcastName already holds its nameChecker form from doInBackground, so the current
			// podcast name is normalized the same way before the comparison.
			if (podcastName
					.equals(Utiles
							.nameChecker(DownloadService.currentPodcastName))) {

				sendIntent(PLAY);

			}
			episodsCountController();
			DownloadService.startNextDownload();

		}
	}

	@Override
	protected void onPreExecute() {

		// downloadNotification must run here, before the background work, because onProgressUpdate
		// and the cancel path use mBuilder and notificationManager.
		DownloadService.downloadProgress = "0%";
		downloadNotification();
	}

	@Override
	protected Void doInBackground(Void... params) {

		InputStream is = null;
		FileOutputStream fos = null;
		int count = 0;
		long total = 0;
		long lenghtOfFile = 0;
		try {
			Log.v("LOADING", "downloading data");

			// Both names are normalized before becoming directory and file names;
			// episodToLoad.title keeps this form, so the Downloaded row and later path lookups use
			// it too.
			podcastName = Utiles.nameChecker(podcastName);
			episodToLoad.title = Utiles.nameChecker(episodToLoad.title);
			URL url = new URL(episodToLoad.mp3Url);
			// This connection only supplies the content length; url.openStream below opens a
			// second connection for the bytes.
			URLConnection conexion = url.openConnection();
			conexion.connect();

			// getContentLength returns -1 when the server sends no length, which makes progress
			// negative so nothing is published.
			lenghtOfFile = conexion.getContentLength();
			String extension = MimeTypeMap.getFileExtensionFromUrl(
					episodToLoad.mp3Url);

			// When MimeTypeMap finds no extension, the fallback takes everything after the last
			// dot, since the name below adds the dot itself.
			if (extension.equals("")) {

				extension = episodToLoad.mp3Url
						.substring(episodToLoad.mp3Url
								.lastIndexOf('.') + 1);
			}

			Log.v("LOADING", "lenghtOfFile = " + lenghtOfFile);
			is = url.openStream();

			File podcastDirectory = new File(
					Environment.getExternalStorageDirectory() + "/Podcasts/"
							+ podcastName + "/");

			if (!podcastDirectory.exists()) {
				podcastDirectory.mkdirs();
			}

			// Saved as <title>.<extension>, e.g. title ep1 and extension mp3 give ep1.mp3.
			File episodFile = new File(
					podcastDirectory + "/" + episodToLoad.title + "." + extension);
			fos = new FileOutputStream(episodFile);

			episodPath = podcastDirectory.getPath();

			byte data[] = new byte[1024];

			// Reads up to 1024 bytes per pass; cancellation is checked before each write, so at
			// most one more buffer is read after cancel.
			while ((count = is.read(data)) != -1) {
				if (isCancelled()) {
					// The partial file is closed and deleted.
					Utiles.closeQuietly(is);
					Utiles.closeQuietly(fos);
					episodFile.delete();
					currentEpisodName = null;
					Intent intent = new Intent();
					intent.setAction(CUSTOM_INTENT);
					intent.putExtra("progress", DOWNLOAD);
					intent.putExtra("positon", postionOfDownloaded);
					mContext.getApplicationContext().sendBroadcast(intent);

					notificationManager.cancel(NOTIFICATION_ID);
					DownloadService.startNextDownload();
					return null;

				}
				total += count;
				// Percentage of bytes so far, e.g. 512000 of 2048000 bytes gives
				// 512000*100/2048000 = 25; long arithmetic keeps total*100 from overflowing an
				// int.
				progress = (int) (total * 100 / lenghtOfFile);

				Calendar c = Calendar.getInstance();
				int milliseconds = c.get(Calendar.MILLISECOND);

				// Publishes only when the clock's millisecond field is 0, 100, … 900 at this read,
				// so most passes skip the notification update.
				if ((milliseconds % 100 == 0) && (progress > -1)) {
					this.publishProgress();
				}
				fos.write(data, 0, count);
			}

			// Normal end: wasError stays false, so onPostExecute takes the success branch.
			is.close();
			fos.flush();
			fos.close();
			Log.v("LOADING", "downloading finished");

			return null;
		} catch (Exception e) {
			Log.v("LOADING", "exception in downloadData");
			e.printStackTrace();
			wasError = true;
			try {
				if (is != null)
					is.close();
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				// Removes the partly written file; any failure during this cleanup is only
				// printed.
				File toDelete = new File(Utiles.getFullFilePath(episodPath,
						episodToLoad.title));
				toDelete.delete();
			} catch (Exception e2) {
				e2.printStackTrace();

			}
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Void... params) {
		// Runs on the UI thread; the bar shows progress out of 100.
		mBuilder.setProgress(100, progress, false);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		super.onProgressUpdate();
		// Percentages such as 42% are broadcast only when this download's podcast matches
		// DownloadService.currentPodcastName after normalization.
		if (podcastName
				.equals(Utiles.nameChecker(DownloadService.currentPodcastName))) {

			sendIntent(progress + "%");
		}

	}

	private void sendIntent(String progressStr) {

		Intent intent = new Intent();
		intent.setAction(CUSTOM_INTENT);
		intent.putExtra("progress", progressStr);
		intent.putExtra("positon", postionOfDownloaded);
		mContext.getApplicationContext().sendBroadcast(intent);

	}

	/**
	 * Adds one to the podcast's downl_number in All_podcasts, first inserting the podcast row from
	 * episodActivityExtras when none matches originalPodcastTitle, then inserts the episode into
	 * Downloaded linked by podcast_id.
	 */
	public void writeEpisodToDb() {

		myDataBase = MySingltone.getOpenDatabase();
		Cursor cursor = myDataBase.rawQuery("SELECT * FROM All_podcasts Where "
				+ "title=?", new String[] { String.valueOf(originalPodcastTitle) });

		cursor.moveToFirst();
		// No row yet: the podcast is added with its cover encoded as PNG, isFavourite as the
		// string false and downl_number 0, then re-read so the count and id below come from the
		// new row.
		if (cursor.getCount() == 0) {

			Bitmap bmp = episodToLoad.cover;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			String sql = "Insert into All_podcasts (title,summary,cover,link,isFavourite,downl_number,isExplict) "
					+ "values(?,?,?,?,?,?,?)";
			SQLiteStatement insertStmt = myDataBase.compileStatement(sql);
			insertStmt.clearBindings();

			insertStmt.bindString(1, episodActivityExtras.getString("podcatTitle"));
			insertStmt.bindString(2, episodActivityExtras.getString("podcatDiscription"));
			insertStmt.bindBlob(3, byteArray);
			insertStmt.bindString(4, episodActivityExtras.getString("podcatLink"));
			insertStmt.bindString(5, "false");
			insertStmt.bindLong(6, 0);
			insertStmt.bindString(7, episodActivityExtras.getString("podcastExplict"));
			insertStmt.executeInsert();
			cursor.close();
			cursor = myDataBase.rawQuery(
					"SELECT * FROM All_podcasts Where " + "title=?",
					new String[] { String.valueOf(episodActivityExtras.getString("podcatTitle")) });
			cursor.moveToFirst();

		}
		// E.g. a stored count of 3 is written back as 4; id becomes the Downloaded row's
		// podcast_id.
		int downloadeds = cursor.getInt(cursor
				.getColumnIndex("downl_number"));
		++downloadeds;
		int id = cursor
				.getInt(cursor.getColumnIndex("id"));
		cursor.close();
		myDataBase.execSQL("UPDATE All_podcasts SET downl_number="
				+ downloadeds + " " + "Where title=?",
				new Object[] { String.valueOf(originalPodcastTitle) });
		Bitmap bmp = episodToLoad.cover;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		String sql = "Insert into Downloaded (title,summary,cover,path,podcast_id,duration,updateLength) "
				+ "values(?,?,?,?,?,?,?)";
		SQLiteStatement insertStmt = myDataBase.compileStatement(sql);
		insertStmt.clearBindings();
		insertStmt.bindString(1, episodToLoad.title);
		insertStmt.bindString(2, episodToLoad.summary);
		insertStmt.bindBlob(3, byteArray);
		insertStmt.bindString(4, episodPath);
		insertStmt.bindLong(5, id);
		insertStmt.bindString(6, episodToLoad.duration);
		insertStmt.bindString(7, episodToLoad.lengthDate);
		insertStmt.executeInsert();

	}

	/**
	 * Creates the builder and takes the shared NotificationManager; tapping opens ActivityEpisods
	 * with the episode extras plus the cover bitmap. Content text and progress are set later by
	 * onProgressUpdate and onPostExecute.
	 */
	public void downloadNotification() {
		notificationManager = MySingltone.getNotificationManager();
		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(episodToLoad.title)
				.setSmallIcon(R.drawable.smal_icon_download)
				.setLargeIcon(
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.large_icon_download));

		Intent notificationIntent = new Intent(
				mContext.getApplicationContext(), ActivityEpisods.class);
		notificationIntent.putExtras(episodActivityExtras);
		notificationIntent.putExtra("cover",episodToLoad.cover);

		// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent of this
		// kind, so the extras are those of this download.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext.getApplicationContext(), 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		mBuilder.setContentIntent(contentIntent);

	}

	// Removes the oldest downloaded episode once the configured limit is exceeded
	private void episodsCountController() {

		try {
			// Nothing is removed when ServicePlayer.path equals episodPath.
			if (ServicePlayer.path == null
					|| !ServicePlayer.path.equals(episodPath)) {

				Cursor cursor = myDataBase
						.rawQuery("SELECT * FROM All_podcasts Where " + "title=?",
								new String[] { String.valueOf(originalPodcastTitle) });
				cursor.moveToFirst();
				int downloadeds = cursor.getInt(cursor.getColumnIndex("downl_number"));
				int id = cursor.getInt(cursor.getColumnIndex("id"));
				cursor.close();

				// A maxEpisods of 0 turns the limit off; with a limit of 5, a count of 6 triggers
				// one removal.
				if ((downloadeds > MySingltone.getAllSettings().maxEpisods)
						&& (MySingltone.getAllSettings().maxEpisods != 0)) {
					File folder = new File(episodPath);

					Cursor tempCursor = myDataBase
							.rawQuery(
									"SELECT * FROM Downloaded Where " + "podcast_id="
											+ id, null);
					// When the folder's file count differs from the stored count, this podcast's
					// Downloaded rows are first checked against the file names.
					if (folder.list().length != downloadeds) {

						tempCursor.moveToFirst();

						while (!tempCursor.isAfterLast()) {
							String episod = Utiles.nameChecker(tempCursor
									.getString(tempCursor.getColumnIndex("title")));
							String[] allFiles = folder.list();
							// A row whose title no file name holds (names add the extension) is
							// deleted once the last file has been checked.
							for (int i = 0; i < allFiles.length; i++) {
								if (allFiles[i].contains(episod)) {
									break;
								}

								if (i == allFiles.length - 1) {

									myDataBase
											.execSQL("DELETE from Downloaded Where "
													+ "title=?",
													new Object[] { tempCursor.getString(tempCursor
															.getColumnIndex("title")) });
								}
							}
							tempCursor.moveToNext();
						}
					}

					// The first row the query returns for this podcast is the one removed.
					tempCursor.moveToFirst();
					String episodToRemove = tempCursor.getString(tempCursor
							.getColumnIndex("title"));
					// The count is decremented before concatenation, so the stored value is one
					// less than downloadeds.
					myDataBase.execSQL("UPDATE All_podcasts SET downl_number="
							+ --downloadeds + " " + "WHERE id=" + id);
					myDataBase.execSQL("DELETE FROM Downloaded " + "WHERE title=?",
							new Object[] { episodToRemove });

					podcastName = Utiles.nameChecker(podcastName);
					// The file is found from the directory and normalized title; the broadcast
					// then carries the DOWNLOAD label with the removed title under the key title.
					File fileToRemove = new File(Utiles.getFullFilePath(episodPath,
							Utiles.nameChecker(episodToRemove)));

					fileToRemove.delete();
					Intent intent = new Intent();
					intent.setAction(CUSTOM_INTENT);
					intent.putExtra("progress", DOWNLOAD);
					intent.putExtra("title", tempCursor.getString(tempCursor.getColumnIndex("title")));
					tempCursor.close();
					mContext.getApplicationContext().sendBroadcast(intent);

				}

			}
		} catch (Exception e) {
			// Failures here are only logged, so onPostExecute still goes on to start the next
			// download.
			Log.v("Aout removing", e.toString());

		}
	}

}
