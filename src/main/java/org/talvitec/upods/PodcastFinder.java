package org.talvitec.upods;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class PodcastFinder to find podcasts.
 */
public class PodcastFinder extends AsyncTask<Void, PodcastItems, Void> {
	//set context
	/** The m context. */
	private Context mContext;
	//search word
	/** The search query. */
	private String searchQuery;
	//result of the search
	/** The search result. */
	private StringBuilder searchResult;
	//location of the search
	/** The Constant LOCATION. */
	private final String LOCATION = "us";
	//search link 
	/** The search link. */
	private final String SEARCH_LINK = "http://itunes.apple.com/search?country="
			+ LOCATION + "&media=podcast&entity=podcast&term=";
	
	/** The lv main podcasts. */
	private ListView lvMainPodcasts;
	
	/** The footer. */
	public static View footer;
	
 	/** The lv adapter. */
	//set static for other threads to have access .
	public static PodcastListAdapter lvAdapter;
	
 	//check labels
	/** The RELEASED. */
	private final String RELEASED ;

	/** Set when the search request or its answer failed. */
	private boolean searchFailed;
	
	/**
	 * Instantiates a new podcast finder.
	 *
	 * @param context the context
	 * @param searchWord the search word
	 */
	PodcastFinder(Context context,String searchWord) {
		RELEASED = context.getResources().getString(R.string.released);
		this.mContext = context;
		// The word is encoded for the query string in doInBackground.
		this.searchQuery = searchWord;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Void result) {
		// A cancelled task leaves the list untouched.
		if(!isCancelled()){
			lvAdapter.notifyDataSetChanged();
			// The loader footer is removed; if nothing was found, a no-results footer replaces it
			// in the shared static field that PageViverFragment re-adds.
			lvMainPodcasts.removeFooterView(footer);
			lvMainPodcasts.setFooterDividersEnabled(true);
			if(lvAdapter.data.size() == 0){
				footer = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listview_no_results,null);
				TextView tvTemp = (TextView)footer.findViewById(R.id.tvNoResults);
				tvTemp.setText(mContext.getResources().getString(searchFailed ? R.string.unex_error : R.string.nothing_founf));
				footer.setPadding(0, 15, 0, 0);
				lvMainPodcasts.addFooterView(footer);
				lvMainPodcasts.setFooterDividersEnabled(false);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		//find main listView
		// Runs on the UI thread; mContext must be an Activity whose layout holds
		// R.id.lv_main_podcasts, or this throws.
		lvMainPodcasts = (ListView) ((Activity) mContext).findViewById(R.id.lv_main_podcasts);		
		//set custom adapter for main listView		
		//will use from background
		lvAdapter = new PodcastListAdapter(mContext, R.layout.podcasts_listview_item_row, new ArrayList<PodcastItems>(),true); // true = search
		//add to active fragment
		lvMainPodcasts.setId(R.id.lv_main_podcasts);
		//remove previous footer  loder if needded.
		if(lvMainPodcasts.getFooterViewsCount() > 0 && footer != null){
			// The previous footer is removed first, so only one footer shows at a time.
			lvMainPodcasts.removeFooterView(footer);
		}		
		//loader saving on listBottom
		footer = ((Activity) mContext).getLayoutInflater().inflate(	R.layout.listview_loader_bar, null);
		footer.setPadding(0, 15, 0, 0);
		// The footer is added before setAdapter, as older ListView versions require.
		lvMainPodcasts.addFooterView(footer);
		lvMainPodcasts.setFooterDividersEnabled(false);
		//bind data to search result listview
		lvMainPodcasts.setAdapter(lvAdapter);
	}
	
	/* (non-Javadoc)
	 *Findin process is here 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Void doInBackground(Void... params) {
		try {			
			//create connection
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(SEARCH_LINK+URLEncoder.encode(searchQuery, "UTF-8"));
			
		    //execute search request
			HttpEntity entity = httpClient.execute(httpGet).getEntity();
			InputStream is = new BufferedHttpEntity(entity).getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			searchResult = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				searchResult.append(line);
			}
			//convert to json object array
			JSONObject jObject = new JSONObject(searchResult.toString());
			// Each result must have feedUrl, artworkUrl100, artworkUrl600 and trackName; one that
			// misses any is skipped, and the later results are still read.
			JSONArray arraPodcasts = (JSONArray) jObject.get("results");
			//parced every item in array and add to listView
			for (int i = 0; i < arraPodcasts.length(); i++) {
				JSONObject result = arraPodcasts.getJSONObject(i);
				if (!result.has("feedUrl") || !result.has("artworkUrl100")
						|| !result.has("artworkUrl600") || !result.has("trackName"))
					continue;
				String url = arraPodcasts.getJSONObject(i).getString("feedUrl");
				//convert logo to under byte array
				byte[] cover = Utiles.getLogoImage(arraPodcasts
						.getJSONObject(i).getString("artworkUrl100"));
				String coverLink = arraPodcasts
						.getJSONObject(i).getString("artworkUrl600");	
				//converte quotes ("') from title for insert to None Sql
				String title = Utiles.quotesKiller(arraPodcasts
						.getJSONObject(i).getString("trackName"));                  
				// The date and author are wrapped into HTML that starts with the released label,
				// and other classes recognise search items by that label.
				String releaseDate;
				if(arraPodcasts.getJSONObject(i).has("releaseDate")){
					releaseDate = arraPodcasts
							.getJSONObject(i).getString("releaseDate");
					// Keeps the part before "T", e.g. "2014-03-01T08:00:00Z" becomes "2014-03-01";
					// a date without "T" makes substring throw and ends the loop.
					releaseDate = releaseDate.substring(0,releaseDate.indexOf("T"));		            
				}else{
					//set empty date
					releaseDate = "";
				}
				String autohr;
				if(arraPodcasts.getJSONObject(i).has("artistName")){
					autohr = arraPodcasts
							.getJSONObject(i).getString("artistName");
				}else{
					autohr = "";
				}
				String isExpilct;
				if(arraPodcasts.getJSONObject(i).has("collectionExplicitness")){
					// Stored as the strings "true" or "false"; only "explicit", ignoring case,
					// counts as true.
					if(arraPodcasts.getJSONObject(i).getString("collectionExplicitness").equalsIgnoreCase("explicit")){
						isExpilct = "true";
					}else{
						isExpilct = "false";
					}
				}else{
					isExpilct = "false";
				}
					//check for bakground thread rul is cancelled 
		            if(isCancelled()){
		            	// Cancellation is checked once per result, after the icon download, and
		            	// stops before publishing.
		            	break;
		            }
				//add podcast object to listModel
				publishProgress(new PodcastItems(cover, title,
						"<b>" + RELEASED + "&nbsp;</b>" + releaseDate + "<br />" + autohr,
						url, isExpilct,coverLink));
			}
		} catch (Exception e) {
			searchFailed = true;
		}
		// Any exception ends the search; items published so far stay in the list, and an empty
		// list shows the error instead of "nothing found".
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	protected void onProgressUpdate(PodcastItems... item) {
		try {
			if (!isCancelled()) {
				// Runs on the UI thread; any failure cancels the task.
				lvAdapter.add(item[0]);
			}
		} catch (Exception e) {
			//if will be cancel the thread whet do this
			cancel(true);
		}

	}
}
