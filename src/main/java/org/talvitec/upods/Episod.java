/*
 * Holds one parsed feed episode: its texts, links, cover and the label of its download button. It
 * is filled either through the full constructor or field by field through the setters.
 */
package org.talvitec.upods;

import android.graphics.Bitmap;

public class Episod {
	
	public String title;
	public String summary;
	public String mp3Url;
	public String lengthDate;
	public Bitmap cover;
	public String btnDownloadText;
	public String duration;
	
	public Episod(String title,String summary,Bitmap cover, String mp3Url, String btnTxt, String duration, String lengthDate){
		
		this.title = title;
		this.summary = summary;
		this.cover = cover;
		this.mp3Url = mp3Url;
		this.btnDownloadText = btnTxt;
		this.lengthDate = lengthDate;
		this.duration = duration;
		
	}
	
	/**
	 * Text fields start empty instead of null because the feed parser checks summary, mp3Url and
	 * duration with equals("") before filling them. cover and btnDownloadText stay null.
	 */
	public Episod(){
		
		this.title = "";
		this.summary = "";
		this.mp3Url = "";
		this.lengthDate = "";
		this.duration = "";
		
	}
	
    public void setTitle(String title){
    	
    	this.title = title;

	}
    
    public void setSummary(String summary){
    	
    	this.summary = summary;

	}
    
    public void setCover(Bitmap cover){
    	
    	this.cover = cover;

	}
    
    public void setMp3Url(String mp3Url){
    	
    	this.mp3Url = mp3Url;

	}
    
    public void setLengthDate(String lengthDate){
    	
    	this.lengthDate = lengthDate;

	}
    
    public void setDuration(String duration){
    	
    	this.duration = duration;

	}
    
    public void setBtnDownloadText(String btnDownloadText){
    	
    	this.btnDownloadText = btnDownloadText;

	}
}
