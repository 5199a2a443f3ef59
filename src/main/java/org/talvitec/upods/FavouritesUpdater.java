/*
 * Fills in the last_update column for one podcast in All_podcasts from a public podcast search
 * endpoint. setFavouriteName must be called before execute. onPreExecute loads the row and cancels
 * the task if a date is already stored. doInBackground searches by name, finds the result whose
 * cleaned trackName equals the stored title, and writes the date part of its releaseDate.
 */
package org.talvitec.upods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class FavouritesUpdater extends AsyncTask<Void, PodcastItems, Void> {

	private final String LOCATION = "us";
	/**
	 * The URL-encoded podcast name is appended after term=.
	 */
	private final String SEARCH_LINK = "http://itunes.apple.com/search?country="
			+ LOCATION + "&media=podcast&entity=podcast&term=";

	private SQLiteDatabase myDataBase;
	private String searchQuery;
	private String releaseDate;
	private StringBuilder searchResult;
	private PodcastToUpdate podcastsToUpdate;
	private String favouriteToUpdateName;

	public void setFavouriteName(String favouriteName, Context mContext) {
		this.favouriteToUpdateName = favouriteName;
	}

	public FavouritesUpdater() {
	}

	@Override
	protected void onPostExecute(Void result) {

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		myDataBase = MySingltone.getOpenDatabase();

		Cursor cursor = myDataBase.rawQuery(
				"Select * FROM All_podcasts WHERE title =?",
				new String[] { favouriteToUpdateName });

		// If several rows share the title, the last one read wins.
		if (cursor.moveToFirst()) {
			while (cursor.isAfterLast() == false) {
				podcastsToUpdate = new PodcastToUpdate(cursor.getString(cursor
						.getColumnIndex("title")), cursor.getString(cursor
						.getColumnIndex("last_update")), cursor.getInt(cursor
						.getColumnIndex("id")));

				cursor.moveToNext();
			}
		}
		cursor.close();
		// Treats a null date as empty so the check below can use equals.
		if (podcastsToUpdate.date == null)
			podcastsToUpdate.date = "";

		// only podcasts without a known update date are looked up
		if (!podcastsToUpdate.date.equals("")) {
			// Cancelling makes doInBackground skip the network call, because it checks isCancelled
			// first.
			this.cancel(true);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (!isCancelled()) {
				searchQuery = favouriteToUpdateName;
				searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(SEARCH_LINK + searchQuery);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity entity = httpResponse.getEntity();
				BufferedHttpEntity buf = new BufferedHttpEntity(entity);
				InputStream is = buf.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				searchResult = new StringBuilder();

				String line;
				while ((line = reader.readLine()) != null) {
					searchResult.append(line);
				}

				String jsonResponse = searchResult.toString();

				JSONObject jsonObj = new JSONObject(jsonResponse);
				JSONArray arraPodcasts = (JSONArray) jsonObj.get("results");
				String title;

				for (int i = 0; i < arraPodcasts.length(); i++) {
					title = arraPodcasts.getJSONObject(i).getString(
							"trackName");
					// The same quotesKiller cleaning that FeedAdder applies to stored titles, so
					// the two compare equal.
					title = Utiles.quotesKiller(title);
					if (title.equals(podcastsToUpdate.title)) {
						if (arraPodcasts.getJSONObject(i).has("releaseDate")) {
							releaseDate = arraPodcasts.getJSONObject(i)
									.getString("releaseDate");
							// Keeps the text before the first "T", so YYYY-MM-DDThh:mm:ssZ becomes
							// YYYY-MM-DD. If there is no "T", substring throws and the catch below
							// leaves the row unchanged.
							releaseDate = releaseDate.substring(0,
									releaseDate.indexOf("T"));
						} else {
							releaseDate = "";
						}

						// Checked again right before the write, in case the task was cancelled
						// during the request.
						if (isCancelled()) {
							return null;
						}
						myDataBase.execSQL("UPDATE All_podcasts SET last_update = ? WHERE id=?",
								new Object[] { releaseDate, podcastsToUpdate.id });
						return null;
					}
				}
			}

		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public class PodcastToUpdate {

		public String title;
		public String date;
		public int id;

		public PodcastToUpdate(String title, String date, int id) {
			this.title = title;
			this.date = date;
			this.id = id;
		}
	}

}
