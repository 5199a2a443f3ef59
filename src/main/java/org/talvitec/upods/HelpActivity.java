/*
 * Shows the help pages in a ViewPager with a title indicator. Unless it was opened from Settings,
 * it clears the first-run flag and serializes the settings object to a private file, so help is
 * not shown again on the next start. Back returns to Settings only when it came from there. The
 * skip menu item opens MainActivity.
 */
package org.talvitec.upods;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class HelpActivity extends SherlockFragmentActivity{
	private HelpFragmentAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private boolean isFromSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_titles);
		Intent intent = getIntent();
		// The extra defaults to false, so any launch without it counts as the first-run help.
		isFromSettings = intent.getBooleanExtra("isFromSettings", false);//check if user came from Settings menu
		if(!isFromSettings){
			// help has been shown, so the next start is no longer the first run
			MySingltone.getAllSettings().firstRun = false;
			try {
				// MODE_PRIVATE overwrites the settings file with the whole object. A write failure
				// is only logged, so firstRun stays false in memory only.
				FileOutputStream fos = openFileOutput(MySingltone.FILE_NAME,
						Context.MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(MySingltone.getAllSettings());
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mAdapter = new HelpFragmentAdapter(getSupportFragmentManager(), this);
		
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(0);
        
        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The first page is selected explicitly, so the indicator highlights page 0 from the
        // start.
        mIndicator.onPageSelected(0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportActionBar().setTitle("");	
    	getSupportActionBar().setIcon(null);
    	getSupportActionBar().setLogo(null);
	    // Below Ice Cream Sandwich, the action bar gets a repeating striped background.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	BitmapDrawable bmp = (BitmapDrawable) 
					 getResources().getDrawable(R.drawable.bg_stripes_medium);
	    	 // mutate keeps the tile mode change from affecting other users of the same drawable.
	    	 bmp.mutate();
	    	 bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	    	 getSupportActionBar().setBackgroundDrawable(bmp);		    	 
	    }
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		
		// Opened any other way, Back does nothing, because super is not called. From Settings, the
		// activity finishes and Settings is started again.
		if(isFromSettings ){//if we're coming from Settings then go back
			super.onBackPressed();
			Intent myIntent = new Intent(HelpActivity.this, ActivitySettings.class);
			HelpActivity.this.startActivity(myIntent);
			finish();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {	 
            case R.id.item_skeep:
	             Intent mainIntent = new Intent(this,MainActivity.class); //skip help and open the main screen
	             startActivity(mainIntent);
	             finish();
	        	}
	    // The method returns false even after handling the skip item.
	    return false;
	}
}
