/*
 * Checks each favourite podcast for a newer release on the iTunes search service and notifies the
 * user if any were found. onPreExecute reads the favourites and their stored release dates into
 * allPodcastsToUpdate on the UI thread. doInBackground searches for each title and compares the
 * release date of the exact title match with the stored one, updating All_podcasts rows as it
 * goes. onPostExecute posts a notification when wasUpdate was set. setContext must be called
 * before execute, because onPostExecute builds the notification from mContext.
 */
package org.talvitec.upods;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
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

public class FeedUpdater extends AsyncTask<Void, PodcastItems, Void>{
	private Context mContext;
	/**
	 * The country code is fixed, so every search runs against the same store.
	 */
	private final String LOCATION = "us";
	private SQLiteDatabase myDataBase;
	private String searchQuery;
	private StringBuilder searchResult;
	private ArrayList<PodcastToUpdate> allPodcastsToUpdate;
	private boolean wasUpdate;
	
	public FeedUpdater(){
	}
	
	
	final private String SEARCH_LINK = "http://itunes.apple.com/search?country=" + LOCATION
			+ "&media=podcast&entity=podcast" +
			"&term=";
	/**
	 * Snapshot of one favourite row: title to search and match on, stored release date, and row id
	 * for the updates.
	 */
	public class PodcastToUpdate{
		public String title;
		public String date;
		public int id;
		public PodcastToUpdate(String input_title, String input_date,int input_id ){
			title = input_title;
			date = input_date;
			id = input_id;
		}
		
	}
	
	public void setContext(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// With a null mContext, the exception is caught and no notification is posted.
			if(wasUpdate){// set when at least one favourite podcast got a new release
				NotificationManager mNotificationManager = MySingltone.getNotificationManager();
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						mContext);
				mBuilder.setContentTitle(
						mContext.getResources().getString(
								R.string.updates))
						.setContentText(
								mContext.getResources().getString(
										R.string.new_updates)).setSmallIcon(R.drawable.feed_updated);
				Intent notificationIntent = new Intent(
						mContext.getApplicationContext(), MainActivity.class);
				// Tells MainActivity that it was opened from this notification.
				notificationIntent.putExtra("isUpdate", true);
				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext.getApplicationContext(), 0,
						notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(contentIntent);
	
				// The notification id is fixed, so a later run replaces the earlier notification
				// instead of adding another.
				mNotificationManager.notify(100, mBuilder.build());
			}
		} catch (Exception e) {
		}
	}
	
	protected void onPreExecute() {	
		wasUpdate = false;
		allPodcastsToUpdate = new ArrayList<PodcastToUpdate>();
		myDataBase = MySingltone.getOpenDatabase();
		Cursor cs = myDataBase.rawQuery("Select * FROM All_podcasts WHERE isFavourite ='true'",
				null);
		if (cs.moveToFirst()) {
			int i = 0;
			while (cs.isAfterLast() == false) {
				allPodcastsToUpdate.add(new PodcastToUpdate(cs.getString(cs.getColumnIndex("title")),
						cs.getString(cs.getColumnIndex("last_update")),
						cs.getInt(cs.getColumnIndex("id"))));	
				// A null last_update becomes "", so later equals calls work and the first-release
				// branch can detect it.
				if(allPodcastsToUpdate.get(i).date == null){
					allPodcastsToUpdate.get(i).date = "";
				}
				cs.moveToNext();	
				i++;
			}
		}
		cs.close();
	}
	
	@Override
	protected Void doInBackground(Void... params) {	
		for(int o = 0; o < allPodcastsToUpdate.size(); o++){
			// A failed check of one favourite leaves the others to be checked.
			try {
				searchQuery = allPodcastsToUpdate.get(o).title;
				// The title goes into the query string, so it is URL-encoded; for example, spaces
				// become "+".
				searchQuery = URLEncoder.encode(searchQuery, "UTF-8");
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(SEARCH_LINK + searchQuery);
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();	
				BufferedHttpEntity buf = new BufferedHttpEntity(entity);
				InputStream is = buf.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				searchResult = new StringBuilder();
	
				String line;
				while ((line = reader.readLine()) != null) {
					searchResult.append(line);
				}
				reader.close();
				httpclient.getConnectionManager().shutdown();
				JSONObject jObject = new JSONObject(searchResult.toString());
			
				// The search response keeps its hits in the "results" array; a missing key throws
				// and skips this podcast.
				JSONArray arraPodcasts = (JSONArray) jObject.get("results");
	
				for (int i = 0; i < arraPodcasts.length(); i++) {
					String title = Utiles.quotesKiller(arraPodcasts.
							getJSONObject(i).getString("trackName"));
					if(title.equals(allPodcastsToUpdate.get(o).title)){
						String date = "";
						if(arraPodcasts.getJSONObject(i).has("releaseDate")){
							date = arraPodcasts.getJSONObject(i).getString("releaseDate");
							// The part before "T" is kept, so "YYYY-MM-DDThh:mm:ssZ" becomes
							// "YYYY-MM-DD"; a date with no "T" makes indexOf return -1, substring
							// throws, and this podcast is skipped.
							date = date.substring(0, date.indexOf("T"));
						}		
						// Cancellation is checked only once a result matching the title has been
						// found.
						if(isCancelled())  {
							reader.close();
							return null;
						}
						if(date.equals("") ){
							break;
						}
						// The first date seen is stored without flagging an update, so a newly
						// favourited podcast does not trigger a notification.
						if(allPodcastsToUpdate.get(o).date.equals("")){
							myDataBase.execSQL("UPDATE All_podcasts SET last_update = ?"
									+ " WHERE id="
									+ allPodcastsToUpdate.get(o).id, new Object[]{date});	
							break;
						}	
						// Any difference counts as new, not only a later date. The row is marked
						// isUpdated, gets the new date, and the notification flag is set.
						if(!date.equals(allPodcastsToUpdate.get(o).date) ){
							myDataBase.execSQL("UPDATE All_podcasts SET isUpdated = 'true' WHERE id="
									+ allPodcastsToUpdate.get(o).id);	
							myDataBase.execSQL("UPDATE All_podcasts SET last_update = ?"
									+ " WHERE id="
									+ allPodcastsToUpdate.get(o).id, new Object[]{date});
						
							wasUpdate = true;
							break;
						}		
					}
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
}
