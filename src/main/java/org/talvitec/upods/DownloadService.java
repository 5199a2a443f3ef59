/*
 * Runs episode downloads one at a time and schedules the periodic feed-update alarm. The first
 * request starts an Mp3Downloader at once, and later requests go into downloadsQueue.
 * startNextDownload is static so it can be called without a service reference; it starts queued
 * entries in order, with index as its cursor. All queue state is static and shared with that path.
 * staticContext is set in onCreate and must exist before startNextDownload or checkForUpdates
 * runs.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class DownloadService extends Service {
	
	public static Context staticContext;
	private DownloadServiceBinder myBinder;
	public ServicePlayer sPlayer;
	public final static String START_UPDATE = "org.talvitec.upods.StartUpdate";
	private AlarmManager am ;
	private PendingIntent pi;
	private int updateInterval;
	public static Mp3Downloader myMp3;
	public static String currentPodcastName;
	public static String downloadProgress;
	public static ArrayList<DownloadInfoHolder> downloadsQueue;
	/**
	 * Queue cursor: entries below index have been started, the entry at index - 1 is the one
	 * running now, and entries from index on are still waiting.
	 */
	public static int index;
	public static int postionOfDownloaded;
	/**
	 * True while nothing is downloading; startNextDownload sets it back once the queue runs out.
	 */
	public static boolean isFirstInQueue;
	
	final int version = Build.VERSION.SDK_INT;
	
	
	
	public void setCurrentPodcastName(String currentPodcastName){
		
		DownloadService.currentPodcastName = currentPodcastName;
	}
	
	public void startDownload(Episod episodToLoad, String podcastName, int postionOfDownload, Bundle episodActivityExtras){
		
		if(downloadsQueue.isEmpty() && isFirstInQueue){
			
			postionOfDownloaded = postionOfDownload;
			
			myMp3 = new Mp3Downloader(
					 DownloadService.this,
					 episodToLoad,
					 podcastName,
					 postionOfDownload,
					 episodActivityExtras);
			
			myMp3.execute();
			isFirstInQueue = false;
			
		}
		else{
			
			downloadsQueue.add(new DownloadInfoHolder(episodToLoad,podcastName,postionOfDownload,episodActivityExtras));
		}

	}
	
	public void cancaleWait(int postion){

		// With an empty queue, the only download is the one started directly, so cancelling any
		// position stops it.
		if(downloadsQueue.isEmpty() && isFirstInQueue == false){
			stopDownloading();
		}
			
		// Entries before index - 1 are done; the one at index - 1 is downloading now.
		for(int i = Math.max(index - 1, 0); i<downloadsQueue.size(); i++){
			
			if(downloadsQueue.get(i).postionOfDownloaded == postion){
				// Only entries at index or later are removed, so the shift does not move index off
				// the next unstarted download.
				if(i == index - 1)
					stopDownloading();
				else
					downloadsQueue.remove(i);
				break;
			}

	}
	}
	
	public ArrayList<Integer> getWaitLis(String nameOfPodcast){
		ArrayList<Integer> epInWait = new ArrayList<Integer>();
		
		// Queue entries from index on have not started yet.
			
		for(int i = index; i<downloadsQueue.size(); i++){
		    // Returns list positions, not queue indices; for example, two waiting entries for this
		    // podcast at positions 4 and 9 give [4, 9].
		    if(downloadsQueue.get(i).podcastName.equals(nameOfPodcast)){
		    	epInWait.add(downloadsQueue.get(i).postionOfDownloaded);
		    }

	}
		
		return epInWait;
	}
	
	public void stopDownloading(){

		// Cancels with interrupt; a task that has finished, or a missing task, is left alone.
		if(myMp3 != null && myMp3.getStatus()!=AsyncTask.Status.FINISHED)
		   myMp3.cancel(true);
	}
	
	public int getDonloadPosition(){
		return postionOfDownloaded;
	}
	
	public static void startNextDownload(){
		
		// Example: with a queue of 3 and index 1, this starts entry 1 and moves index to 2; once
		// index reaches 3 the queue is reset, so the next startDownload begins directly again.
		if(index < downloadsQueue.size()){
			
            postionOfDownloaded = downloadsQueue.get(index).postionOfDownloaded;
			
			myMp3 = new Mp3Downloader(
					 staticContext,
					 downloadsQueue.get(index).episodToLoad,
					 downloadsQueue.get(index).podcastName,
					 downloadsQueue.get(index).postionOfDownloaded,
					 downloadsQueue.get(index).episodActivityExtras);

			myMp3.execute();
		    index++; 
		}
		else{
			
			downloadsQueue.clear();
			downloadsQueue = new ArrayList<DownloadInfoHolder>();
			index = 0;
			isFirstInQueue = true;
		}

	}
	
/**
 * Keeps one startDownload request so that startNextDownload can replay it later.
 */
public class DownloadInfoHolder{
	
    public Episod episodToLoad;
    public String podcastName;
    public int postionOfDownloaded;
    public Bundle episodActivityExtras;
	
	public DownloadInfoHolder(){}

	public DownloadInfoHolder(Episod episodToLoad, String podcastName, int postionOfDownload,
			Bundle episodActivityExtras) {

		this.episodToLoad = episodToLoad;
		this.podcastName = podcastName;
		this.postionOfDownloaded = postionOfDownload;
		this.episodActivityExtras = episodActivityExtras;
	}
	
}

	@Override
	public void onCreate(){
		
		super.onCreate();
		
		downloadsQueue = new ArrayList<DownloadInfoHolder>();
		index = 0;
		staticContext = this;
		postionOfDownloaded = -1;
		isFirstInQueue = true;
		
		
		sPlayer = new ServicePlayer(this);
		
		// Running in the foreground with notification id 1 makes the system less likely to kill
		// the service during downloads.
		startForeground(1,new Notification());
		
		//init alarm manager
		pi = updateAlarmIntent();
		updateInterval = MySingltone.getAllSettings().updateInterval;
		am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    //set alarm manager, interval is in hours
		if(updateInterval != 0){
		// The alarm fires now and then every updateInterval hours, e.g. 3 gives 3 × 3,600,000 =
		// 10,800,000 ms. RTC_WAKEUP wakes the device for it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),  updateInterval * AlarmManager.INTERVAL_HOUR, pi);
		}
			
	}
	
	/** The alarm's broadcast: START_UPDATE to MIntentReceiver. */
	private PendingIntent updateAlarmIntent() {
		Intent intent = new Intent(getApplicationContext(), MIntentReceiver.class);
		intent.setAction(START_UPDATE);
		return PendingIntent.getBroadcast(getBaseContext(), 0, intent, 0);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	   try{
	    // Acts only when the interval has changed, so repeated start commands do not reset the
	    // schedule.
	    if(MySingltone.getAllSettings().updateInterval != updateInterval){
	    	
	    	updateInterval = MySingltone.getAllSettings().updateInterval ;
	    	
	    	if(MySingltone.getAllSettings().updateInterval ==0){
	    		
				 // A zero interval turns updates off: the alarm and its intent are cancelled and
				 // not replaced.
				 am.cancel(pi);
				 pi.cancel();

	    	}
	    	else{

				 am.cancel(pi);
				 pi.cancel();
				 
				 // A fresh PendingIntent replaces the cancelled one before the alarm is set again.
				 pi = updateAlarmIntent();
				 am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), updateInterval * AlarmManager.INTERVAL_HOUR, pi);
				 
	    	}
			
	    	}
	   }
	   catch(Exception e){
		   
		   Log.v("Alarm manager update", e.toString());
	   }
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The binder is built once and reused for further binds until onUnbind clears it.
		if(myBinder==null) {
			myBinder = new DownloadServiceBinder();
			myBinder.downloadService = this;
		}
		
		return myBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		myBinder = null;
		return super.onUnbind(intent);
	}
	
	@SuppressLint("NewApi")
	public static void checkForUpdates(){
		
        //Checking and update podcasts xml
		FeedUpdater feedUpdater = new FeedUpdater();
		feedUpdater.setContext(staticContext.getApplicationContext());
		try{
			// From Honeycomb on, execute() runs tasks one after another, so the thread pool lets
			// the feed update run alongside other tasks such as a download.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				feedUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				feedUpdater.execute();
		}catch(Exception e){
			Log.v("Thread", "Progress:" + e.getMessage());
		}
        
}
	
	@Override
	public void onDestroy(){
		
		sPlayer.stopPlayer(false);
		stopDownloading();
		MySingltone.getNotificationManager().cancelAll();
		super.onDestroy();
		
	}
}
