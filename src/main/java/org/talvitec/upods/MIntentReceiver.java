package org.talvitec.upods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

//This class is used to communicate between visual activity and background thread
public class MIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    		// A progress update applies only while ActivityEpisods.myAdapter exists; otherwise it
    		// is dropped.
    		if(intent.getAction().matches(Mp3Downloader.CUSTOM_INTENT)) {
    			if(ActivityEpisods.myAdapter != null){
    			Bundle b = intent.getExtras();
    			// The title extra takes precedence. Only without it is the position read from
    			// "positon".
    			if(b.getString("title") != null){
    				// episode is identified by its title
    				ActivityEpisods.myAdapter.progressUpdate( b.getString("progress"),
    						ActivityEpisods.myAdapter.getPosition(b.getString("title"))); 		   					
    			}else{
    				// episode is identified by its position
    				ActivityEpisods.myAdapter.progressUpdate( b.getString("progress"),
    						b.getInt("positon")); 
    					}
    			}
    		}
    		
    		// checkForUpdates runs only once DownloadService.staticContext has been set.
    		if(intent.getAction().matches(DownloadService.START_UPDATE)
    				&& DownloadService.staticContext != null) {		  		
    				DownloadService.checkForUpdates();  
    			}	
    		
		} catch (Exception e) {
			// Any failure, such as a null action or missing extras, is only logged.
			Log.v("Brodcast reciver: ", e.toString());
		}
    }
}
