/*
 * Downloads a podcast feed in the background, parses its items with SAX into Episod objects and
 * then fills the episode list on the UI thread. The constructor must run on the UI thread, because
 * it puts a loading header into the list view and decides whether the channel summary is still
 * needed. While parsing, XMLHandler adds each finished item to allEpisods and allEpisodsTitle and
 * sends the channel summary through publishProgress. onPostExecute then either shows a try-again
 * header or labels the download buttons and installs the adapter, which it also publishes to
 * ActivityEpisods.myAdapter.
 */
package org.talvitec.upods;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EpisodsGetter extends AsyncTask<Void, Void, Void>{

	private String link = "";
	private Bitmap cover;
	public ArrayList<Episod> allEpisods;
	/**
	 * Titles as parsed, in the same order as allEpisods; checkNames changes titles in allEpisods
	 * only, so this list keeps the originals.
	 */
	private ArrayList<String> allEpisodsTitle;
	private ListView lvEpisods;
	private EpisodsListAdapter mAdapter;
	private Activity myActivity;
	/**
	 * Static, so every instance shares whichever header is currently in the list, and each new
	 * instance replaces it.
	 */
	public static View header;
	private TextView podcastDiscription;
	public String podcastSummary;
    public boolean needSummary;
	private boolean errorOcupated;
	private DownloadService downloadService;
	private SQLiteDatabase myDataBase;
	/**
	 * Counts parse tries: 1 uses the stream as given, 2 uses a fallback encoding, and the counter
	 * goes back to 0 after a second failure.
	 */
	private int attempt = 0;
	private String podcastName;
	
	EpisodsGetter(Activity activity, String downloadUrl, Bitmap episodCover, DownloadService service, 
			SQLiteDatabase myDB, TextView podcastSummary, String podName){
		
		this.podcastName = podName;
		this.myDataBase = myDB;
		this.myActivity = activity;
		this.link = downloadUrl;
		this.cover = episodCover;
		this.errorOcupated = false;
		this.downloadService = service;
		this.allEpisods = new ArrayList<Episod>();
		this.allEpisodsTitle = new ArrayList<String>();
		lvEpisods = (ListView)myActivity.findViewById(R.id.lvEpisods);
		header = myActivity.getLayoutInflater().inflate(R.layout.listview_loader_bar, null);
		lvEpisods.setDividerHeight(0);
		lvEpisods.addHeaderView(header);
		lvEpisods.setAdapter(mAdapter);
		this.podcastDiscription = podcastSummary;

		this.podcastSummary = "";
		
		// The feed's summary is wanted only when the text view is empty or shows the not-found
		// message; a view already holding a real description sets needSummary false.
		if(!podcastSummary.getText().equals("") && !podcastSummary.getText().toString().contains(activity.getString(R.string.description_not_exist))){
			
			needSummary = false;
			
		}else{
			
			needSummary = true;
		}
		
	}

	@Override
	protected void onPostExecute(Void param){
		
		if(!isCancelled()){
			
			// The try-again header appears only when nothing was parsed; if the second attempt
			// failed partway, the episodes read so far are still shown.
			if(errorOcupated && allEpisods.size() == 0){
				
				mAdapter = new EpisodsListAdapter(myActivity,R.layout.episods_listview_item_row,allEpisods,downloadService);
	            lvEpisods.removeHeaderView(header);
				header =  myActivity.getLayoutInflater().inflate(R.layout.listview_header_try_again, null);
				Button btnTryAgain = (Button) header.findViewById(R.id.btnTryAgain);
				btnTryAgain.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View btnTryAgain) {
						// The retry builds a new getter, whose constructor adds a fresh loading
						// header to the same list.
						lvEpisods.removeHeaderView(header);
						(new EpisodsGetter(myActivity, link,cover,downloadService,myDataBase, podcastDiscription, podcastName)).execute();
					}

				});
				
				try
				{
				lvEpisods.addHeaderView(header);
		
				}
				catch(Exception e )
				{
					e.printStackTrace();
				}
			}
			else{
				// setWaitings looks the running download up by its original title. setDownloaded
				// runs last, so an episode already on disk shows play even if it is also waiting.
				checkNames();
				setWaitings();
				setDownloaded();
		        mAdapter = new EpisodsListAdapter(myActivity,R.layout.episods_listview_item_row,allEpisods,downloadService);
				lvEpisods.removeHeaderView(header);
				lvEpisods.setDividerHeight(1);
				lvEpisods.setAdapter(mAdapter);
				mAdapter.setDatabase(myDataBase);
			    ActivityEpisods.myAdapter = mAdapter;
			}}
	};
	
	private void setDownloaded(){
		
		try{
		// For each row of the Downloaded table, the first episode whose checked title equals the
		// stored title gets the play label; rows with no match change nothing.
		Cursor cursor = myDataBase.rawQuery("Select * FROM Downloaded",null);
		
		if (cursor.moveToFirst()) {
	        while (cursor.isAfterLast() == false) {
	        	
	        	String titleEpisod = cursor.getString(cursor.getColumnIndex("title"));
	        	
                for(int i=0; i<allEpisods.size();i++){
	        	
	        	String titleToEquals = Utiles.nameChecker(allEpisods.get(i).title);
	        	
	            if(titleToEquals.equals(titleEpisod)){
	            	
	            	allEpisods.get(i).btnDownloadText = myActivity.getResources().getString(R.string.play);
	            	break;
	            }

                }
	         
	    		    cursor.moveToNext();
	             
	    		  }}
		cursor.close();
		}catch(Exception e ){e.printStackTrace();}
		
		}
	
	private void setWaitings(){
		try{
		
	     TextView tvPodcastName = (TextView)myActivity.findViewById(R.id.tvPodcastTitleInEpisods);
		
		 //choose waitlist of current podcast
         String name = tvPodcastName.getText().toString();
         // The wait list holds positions in this podcast's episode list, used directly as indices
         // into allEpisods.
         ArrayList<Integer> waitList = downloadService.getWaitLis(name);
         
         
         //replace with waiting sign
		 for(int i=0; i<waitList.size();i++){
			
			allEpisods.get(waitList.get(i)).btnDownloadText = myActivity.getResources().getString(R.string.waiting);
		}
		 
		//replace with waiting sign if current downloading episod is from this podcast
		 if(Mp3Downloader.currentEpisodName!=null){
		     // Any exception while marking is printed, and the remaining marks are skipped.
		     allEpisods.get(allEpisodsTitle.indexOf(Mp3Downloader.currentEpisodName)).btnDownloadText = myActivity.getResources().getString(R.string.waiting);
		}
		
		}
		catch(Exception e ){e.printStackTrace();}
	}
    
	@Override
	protected void onPreExecute(){
		
	}
	
	private void enableHttpResponseCache() {
	    long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
	    try {
	        File httpCacheDir = new File(Environment.getExternalStorageDirectory()+"/Podcasts/", "http");
	        // HttpResponseCache is installed through reflection so the code still runs where the
	        // class is missing; in that case the exception is ignored and requests go uncached.
	        Class.forName("android.net.http.HttpResponseCache")
	            .getMethod("install", File.class, long.class)
	            .invoke(null, httpCacheDir, httpCacheSize);
	    } catch (Exception httpResponseCacheNotAvailable) {
	    }
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		InputSource is = null;
		try{
			attempt++;
			//Enable caching
			enableHttpResponseCache();
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			XMLHandler myXMLHandler = new XMLHandler();
			xr.setContentHandler(myXMLHandler);
			URL url = new URL(link);	
			/*On the second attempt the feed is read with a fallback encoding:
			 cp1251 for russian podcasts, iso-8859-1 for the others */
			if(attempt == 2){
				if(Utiles.isRussian(podcastName)){
					InputStreamReader reader = new InputStreamReader(url.openStream(),"cp1251");
					is = new InputSource(reader);
				}else{
					is = new InputSource(url.openStream());
					is.setEncoding("iso-8859-1");
				}
			}else{
				is = new InputSource(url.openStream());
			}
			xr.parse(is);

			if(isCancelled()){
			}
		}catch(Exception e){
			
			e.printStackTrace();
			// The retry reads the whole feed again, so the episodes of the failed pass go.
			if(attempt == 1) {
				allEpisods.clear();
				allEpisodsTitle.clear();
				doInBackground();
			}
			else{
				// After a second failure, onPostExecute sees the error flag.
				errorOcupated = true;
				attempt = 0;
			}
		}finally{
			// Either stream may be set, depending on which branch built the source, so both are
			// closed; a recursive call closes its own source in its own finally.
			if(is != null){
				Utiles.closeQuietly(is.getByteStream());
				Utiles.closeQuietly(is.getCharacterStream());
			}
		}
		return null;
	}
	/**
	 * Shows the podcast summary found while parsing.
	 */
	@Override
	protected void onProgressUpdate(Void... values)
	{
		// Runs on the UI thread; an empty channel summary is shown as the not-found message.
		if(podcastSummary.equals(""))
			podcastSummary = myActivity.getResources().getString(R.string.description_not_exist);
		podcastDiscription.setText(podcastSummary);
	}
	public String formatDuration(String originalDuration){
		String duration = "";
		// Only durations with a colon are kept, padded with spaces: "12:34" gives " 12:34 ", while
		// a plain number such as "754" gives an empty string.
		if(!originalDuration.contains(":")){
			
			return duration;
			
		}else{
	    duration = " "+ originalDuration + " ";
		return duration;
		
		}
		
	}
	
	public void checkNames(){
		
		try{
			for(int i = 0; i< allEpisods.size(); i++){
				
				// Titles that occur more than once get their list index appended, e.g. two "Intro"
				// items at positions 3 and 7 become "Intro3" and "Intro7". Counts come from the
				// unchanged allEpisodsTitle, so every copy is renamed.
				if(Collections.frequency(allEpisodsTitle,allEpisods.get(i).title) > 1){
					allEpisods.get(i).title = allEpisods.get(i).title+String.valueOf(i);
				}
			}
		
		}catch(Exception e){e.printStackTrace();}
	}

	public String formatDateLength(String originalDate, String originalLength){
		String date = originalDate;
		String length = originalLength;
		
		//THIS WILL FORMATTED DATE
		if(date.contains(":")){
			
			int start = date.indexOf(":");
			// Cuts the date two characters before the first colon, which drops the hour digits and
			// the time after them.
			date = date.substring(0, start-2);
		}
		
		//THIS WILL FORMATTED LENGTH
		if(!originalLength.equals("") && originalLength.matches("[0-9]+")){
					
			long lengthInBytes = Long.parseLong(originalLength);
			
			// Sizes up to 100 × 1024 = 102,400 bytes count as unknown.
			if(lengthInBytes <=100*1024){
				length = "";
			}
			else{
				
				double lengthInMega = lengthInBytes;
				lengthInMega = lengthInMega/1024;
				
				// Example: 1,500,000 bytes gives 1464.84375 after one division and
				// 1.430511474609375 after this one. The text is then cut to one decimal, giving
				// "1.4" followed by the megabyte label.
				if(lengthInMega/1024 > 0){
				  lengthInMega = lengthInMega/1024;
				}

				if(lengthInMega>0 && lengthInMega < 5000){
					String temp = String.valueOf(lengthInMega);
					if(temp.contains(".")){
						temp = temp.substring(0, temp.indexOf(".")+2);
					}
					length = temp + " " + myActivity.getResources().getString(R.string.Mega);
				}

			}

		}
		
		// A size that could not be formatted falls back to the unknown label, so the result is
		// always the date, "| ", then a size text.
		if(length.equals("")){
			length = myActivity.getResources().getString(R.string.unknown);
		}
		
		return date + "| " + length ;
		
	}

	/**
	 * SAX callbacks that build one Episod per item; an element's text collects in elementValue
	 * between startElement and endElement.
	 */
	public class XMLHandler extends DefaultHandler
{

	private final String ITEM_TITLE = "item";
	private final String TITLE = "title";
	private final String SUMMARY1 = "content:encoded";
	private final String SUMMARY2 = "description";
    private final String SUMMARY3 = "itunes:summary";
	private final String MP3_1 = "enclosure";
	private final String MP3_2 = "link";
	private final String PUBDATE = "pubDate";
	private final String DURATION1 = "itunes:duration";
	private final String DURATION2 = "duration";
	/**
	 * True between the start and end of an item; tags outside an item matter only for the channel
	 * summary.
	 */
	private boolean isItem;
	private Episod episod;
	private String length;
	/**
	 * Enclosure length and pubDate of the current item, combined into lengthDate when the item
	 * ends.
	 */
	private String date;
	
	StringBuilder elementValue = new StringBuilder("");
	Boolean elementOn = false;

	
	public XMLHandler()
	{
		super();
		episod = null;
		length = "";
		date = "";
		isItem = false;
	}
	
	/*
	 * Starts a new episod on <item> and reads the mp3 url and
	 * length from the <enclosure> attributes.
	 */
	 public void startElement(String uri, String localName, String qName,
                     Attributes attributes) throws SAXException 
	 {
		// The buffer restarts on every opening tag, so an element's value is only the text after
		// its last child closes.
		elementValue = new StringBuilder("");
		elementOn = true;
		if (localName.equals(ITEM_TITLE))
		{
			episod = new Episod();
	        episod.setBtnDownloadText(myActivity.getResources().getString(R.string.download));
			isItem = true;
	    }
		// The enclosure sets mp3Url even if a link tag filled it earlier in the same item.
		if (localName.equalsIgnoreCase(MP3_1) && isItem)
		{
			length = attributes.getValue("length");
			
			if(length == null){
				length = "";
			}
			episod.mp3Url = attributes.getValue("url");
			//If episod.mp3Url is missing here it is taken from the link tag later
			if(episod.mp3Url == null)
			 	 episod.mp3Url = "";
              
	    }
		
	 }

/**
* This method is used to populate the values in all the variables using 
* the XML file. 
*/

 	public void endElement(String uri, String localName, String qName)
     throws SAXException 
     {
 		if(isItem){
 		if(localName.equalsIgnoreCase(TITLE))
 		{
 			episod.title = Utiles.quotesKiller(elementValue.toString());
 	    }
 		else if(localName.equalsIgnoreCase(SUMMARY1))
 		{
 			// content:encoded always wins; description and itunes:summary only fill a summary that
 			// is still empty, so of those two the first in the item is used.
 			episod.summary = elementValue.toString();
 	    }
 		else if(localName.equalsIgnoreCase(SUMMARY2) && episod.summary.equals(""))
 		{
 			episod.summary = elementValue.toString();
 	    }
 		else if(localName.equalsIgnoreCase(SUMMARY3) && episod.summary.equals(""))
 		{
 			episod.summary = elementValue.toString();
 	    }
 		else if(localName.equalsIgnoreCase(MP3_2) && episod.mp3Url.equals(""))
 		{
 			episod.mp3Url = elementValue.toString();
 	    }
 		else if(localName.equalsIgnoreCase(DURATION1))
 		{
 			// itunes:duration always sets the duration, while a plain duration tag only fills an
 			// empty one.
 			episod.setDuration(formatDuration(elementValue.toString()));
 	    }
 		else if(localName.equalsIgnoreCase(DURATION2) && episod.duration.equals(""))
 		{
 			episod.setDuration(formatDuration(elementValue.toString()));
 	    }
 		else if(localName.equalsIgnoreCase(PUBDATE))
 		{
 			date = elementValue.toString();
 	    }
  
		}
 		
 		// Outside items, the channel's itunes:summary or description is published once; clearing
 		// needSummary ends both this capture and text buffering outside items.
 		if(localName.equalsIgnoreCase(SUMMARY3) && !isItem && needSummary){
 			podcastSummary = elementValue.toString();
 			publishProgress();
 			needSummary = false;
 		  }
		 

 		
 		if(localName.equalsIgnoreCase(SUMMARY2) && !isItem && needSummary){
 			podcastSummary = elementValue.toString();
 			publishProgress();
 			needSummary = false;
 		  }
 		
         if(localName.equals(ITEM_TITLE))
         {
           isItem = false;
		   episod.setLengthDate(formatDateLength(date,length));
		   episod.cover = cover;
		   allEpisods.add(episod);
		   // Both lists receive the item together, which keeps allEpisodsTitle aligned by index
		   // with allEpisods.
		   allEpisodsTitle.add(episod.title);
        }
         elementValue = new StringBuilder("");
         elementOn = false;
     }
     public void characters(char[] ch, int start, int length)
     throws SAXException 
     {
    	// Text is buffered only inside an item or while the channel summary is still wanted.
    	if((elementOn && isItem) || (elementOn && needSummary)){
    		elementValue.append(new String(ch, start, length));
    	}
     }
     
}
}
