package org.talvitec.upods;

import android.graphics.Bitmap;

/**
 * The Class Podcast - model holder for listView podcast item.
 */
public class PodcastItems {
	
	/** The icon. */
	public byte[] icon;
	
	/** The title. */
	public String title;
	
	/** The discription. */
	public String discription;
	
	/** The url. */
	public String url;	
	
	/** The id from DB. */
	public int id;
	
	/** The mp3 cover link. */
	public String coverMp3Link;	
	
	/** The is explict. */
	public String isExplict;
	
	/** The download count. */
	public int downloadCount;
	
	/** The is updated. */
	public boolean isUpdated;
	
	/** The current icon. */
	public static Bitmap currentIcon;
	
	/**
	 * Instantiates a new podcast.
	 */
	public PodcastItems() {	
		// Defaults to "" so the equals("") check in PageViverFragment never sees null.
		coverMp3Link = "";
	}	

	/**
	 * Instantiates a new podcast.
	 *
	 * @param icon the icon
	 * @param title the title
	 * @param discription the discription
	 * @param url the url
	 * @param id the id
	 * @param explict the explict
	 * @param lastUpdate the last update
	 */
	public PodcastItems(byte[] icon, String title, String discription,
			String url,int id,String explict,String lastUpdate) {
		this.icon = icon;
		this.title = title;
		this.discription = discription;
		this.url = url;
		this.id = id;
		this.downloadCount = 0;
		this.coverMp3Link = "";
		// A null lastUpdate counts as not updated; only the exact string "true" sets the flag.
		if(lastUpdate == null){
			lastUpdate = "";
		}
		if(lastUpdate.equals("true")){
			isUpdated = true;
		}else{
			isUpdated = false;
		}		
		this.isExplict = explict;
	}
	
	/**
	 * Instantiates a new podcast items.
	 *
	 * @param icon the icon
	 * @param title the title
	 * @param discription the discription
	 * @param url the url
	 * @param id the id
	 * @param count the count
	 * @param isExplict the is explict
	 */
	//adjusment for downloads podcast 
	public PodcastItems( byte[] icon,String title,String discription,String url,int id,int count,String isExplict){
		this.icon = icon;
		this.title = title;
		this.discription = discription;
		this.coverMp3Link = "";
		this.url = url;
		this.id = id;
		// A count above 0 makes PageViverFragment open the podcast with fromDownloaded set to
		// true.
		this.downloadCount = count;	
		this.isExplict = isExplict;
		this.isUpdated = false;
	}
	
	/**
	 * Instantiates a new podcast items.
	 *
	 * @param icon the icon
	 * @param title the title
	 * @param discription the discription
	 * @param url the url
	 * @param isExplict the is explict
	 * @param coverLink the cover link
	 */
	//for adjusment covers
	public PodcastItems( byte[] icon,String title,String discription,String url,String isExplict,String coverLink){
		// Used for search results: id stays 0 and isUpdated stays false.
		this.icon = icon;
		this.title = title;
		this.discription = discription;	
		this.url = url;
		this.downloadCount = 0;
		this.isExplict = isExplict;
		this.coverMp3Link = coverLink;
	}

}
