package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Locale;

/**
 * The Class MainActivity.
 */
public class MainActivity extends SherlockFragmentActivity implements ServiceConnection{

	/** The menu. */
	private SlidingMenu menu; 
	
	/** The menu is opened. */
	private boolean MenuIsopened;
	
	/** The menu is in favourite. */
	private boolean MenuIsInFavourite;

	/** The menu categories is opened. */
	private boolean MenuCategoriesIsopened;

	/** The double back to exit pressed once. */
	private boolean doubleBackToExitPressedOnce;

	/** The m adapter. */
	private ViwerFragmentAdapter mAdapter;
	
	/** The menu settings. */
	private MenuSettingsCreater menuSettings;
	
	/** The search view. */
	private SearchView searchView;

	/** The sarch query. */
	private String sarchQuery;
	
	/** The last search. */
	public static String lastSearch;
	
	/** The podcast finder. */
	private PodcastFinder podcastFinder;
	
	/** The m indicator. */
	private PageIndicator mIndicator;
	
	/** The start fragment position. */
	//Choose the correct fragment position:
	//0 - show Favourites list, 1- Trending list, 2 - Explore
	public static int startfragmentposition = 1;

	/** The play button. */
	public ImageButton btnPlay;

	/** The download service. */
	public static DownloadService downloadService;

	/** The small player. */
	private SmallPlayer mSmallPlayer;

	/** The bound. */
	private boolean mBound;

	/** The player binder. */
	private DownloadServiceBinder playerBinder;

	/** The m pager. */
	private ViewPager mPager;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** Setting the main content View. */
		setContentView(R.layout.simple_titles);
		/** Know if the main, close or open the right SettingsMenu. */
		MenuIsopened = false;
		MenuCategoriesIsopened = false;
		/** Double Back */
		doubleBackToExitPressedOnce = false;
		/** For searching method. */
		sarchQuery = "";
		
		/** Initialization continues once the service is connected. */
		startService();
		// The service is started before binding because bind() passes flags 0, which does not
		// create the service. Without startService() onServiceConnected never fires and
		// initialization() never runs.
		bind();
	}

	/**
	 * Initialization.
	 */
	private void initialization() {

		MySingltone.setPlayIsStarted(false);
		/** Setting up the Up button in the Header. */
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//If run from notification, show the first page:
		
		if(getIntent().getBooleanExtra("isUpdate", false)){
			// A launch from the update notification forces the Favourites page and clears
			// notification 100. The field is static, so this start page also holds for later
			// instances in the same process.
			startfragmentposition = 0;
			MySingltone.getNotificationManager().cancel(100);
		} 
		// The small player is built only when the service's player already has a track. Otherwise
		// mSmallPlayer stays null, and onClickPlay checks for that.
		if (playerBinder.downloadService.sPlayer.track != null)
			mSmallPlayer = new SmallPlayer(MainActivity.this, downloadService);

		/** Initializing the main fragment adapter. */
		mAdapter = new ViwerFragmentAdapter(getSupportFragmentManager(),
				MainActivity.this);

		/** Finding the ViewPager. */
		mPager = (ViewPager) findViewById(R.id.pager);
		/** Initializing and setting the settings and categories menus. */
		menu = new SlidingMenu(getApplicationContext());
		// Swiping is off at start because the default page is Trending. onPageSelected sets the
		// touch mode for each page afterwards.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset); 
		menu.setFadeDegree(0.35f);
		/**"Menu" is the settings menu from the left side. */
		/**"setSecondaryMenu" is the categories menu from the right side. */
		menu.setSecondaryMenu(R.layout.menu_frame_two);
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		// Closing either side clears both open flags. On Favourites the mode goes back to LEFT,
		// because the categories button switches it to LEFT_RIGHT only while the right menu shows.
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				MenuIsopened = false;
				MenuCategoriesIsopened = false;
				if(MenuIsInFavourite)
					menu.setMode(SlidingMenu.LEFT);
			}
		});
		// Both flags are set whichever side opened, so the next button press toggles the open menu
		// closed instead of opening the other one.
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				MenuIsopened = true;
				MenuCategoriesIsopened = true;
			}
		});

		menuSettings = new MenuSettingsCreater();
		menuSettings.myConstructor(menu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuSettings).commit();

		MenuCategoriesCreater mCategories = new MenuCategoriesCreater();
		mCategories.menu = menu;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_two, mCategories).commit();

		mPager.setAdapter(mAdapter);
		/** Setting default page (A.K.A the "Trending fragment"). */
		mPager.setCurrentItem(startfragmentposition);
		mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}

			// Page 0 (Favourites) has only the left menu and full-screen swipe. Page 2 has both
			// menus, and swipes on the left menu view are ignored. Any other page (Trending) has
			// both menus, swipe off, and the ignored view removed.
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    menu.setMode(SlidingMenu.LEFT);
                    MenuIsInFavourite = true;
					break;

				case 2:
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    menu.setMode(SlidingMenu.LEFT_RIGHT);
                    menu.addIgnoredView(menu.getMenu());
                    MenuIsInFavourite = false;
					break;

				default:
					menu.removeIgnoredView(menu.getMenu());
					menu.setMode(SlidingMenu.LEFT_RIGHT);
					menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                    MenuIsInFavourite = false;
					break;
				}
			}
		});
		mIndicator.setViewPager(mPager);
		// The current item was set before the indicator was attached, so the listener has not run
		// yet. Calling onPageSelected here applies the menu mode for the start page.
		mIndicator.onPageSelected(startfragmentposition);
	}

	/**
	 * Check if device is samsung.
	 *
	 * @return true, if is samsung
	 */
	public boolean checkSamsung(){
		return Build.MANUFACTURER.equalsIgnoreCase("samsung");
	}
	
	/**
	 * Check language.
	 *
	 * @return true, if is hebrew or arabic
	 */
	public boolean checkLanguage(){
		return 
				Locale.getDefault().getDisplayLanguage().equals("עברית") || Locale.getDefault().getDisplayLanguage().equals("العربية")
				; 
	}
	
	/**
	 * The title of the start category. The category1 string must contain '|'; the text before it
	 * is the title shown. Without '|', indexOf gives -1 and substring throws.
	 */
	private String startCategoryTitle() {
		String startCategory = getResources().getString(R.string.category1);
		return startCategory.substring(0, startCategory.indexOf("|"));
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	/**
	 * Setup the Actionbar
	 */
	@Override
	public boolean onCreateOptionsMenu(
			com.actionbarsherlock.view.Menu actionBarMenu) {

		//if no category title is set yet.
		if(ViwerFragmentAdapter.currentCategoryTranslate == null) {
			ViwerFragmentAdapter.currentCategoryTranslate = startCategoryTitle();
		}
		getSupportActionBar().setTitle(getResources().getString(R.string.application_name));
		// Below API 14 the striped background is tiled by hand. mutate() keeps the tile mode
		// change from affecting other users of the same drawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	BitmapDrawable bmp = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_stripes_medium);
			bmp.mutate();
			bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(bmp);
		}
		// For the two languages named in checkLanguage's doc the Up arrow is hidden. Samsung
		// devices get their own menu layout.
		if (checkLanguage()){
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			if(checkSamsung())
				getSupportMenuInflater().inflate(R.menu.activity_main_menu_heb, actionBarMenu);
			else
				getSupportMenuInflater().inflate(R.menu.activity_main_menu, actionBarMenu);
		} else
			getSupportMenuInflater().inflate(R.menu.activity_main_menu, actionBarMenu);

		searchView = (SearchView) actionBarMenu.findItem(R.id.item_search).getActionView();
		searchView.setQueryHint(getResources().getString(R.string.search_hint));
		
		TextView view = (TextView)searchView.findViewById(R.id.abs__search_src_text); 
	    view.setTextColor(Color.WHITE);
	    
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// The query is kept on every change because startSearch() reads sarchQuery, not
				// the submitted argument.
				sarchQuery = newText;
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				startSearch();
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
		return true;
	}

	/**
	 * Start Search.
	 */
	@SuppressLint("NewApi")
	public void startSearch() {
		// Results show on page 1. Clearing the category title makes the next back press return to
		// the start category instead of asking to exit.
		searchView.clearFocus();
		mPager.setCurrentItem(1);
		ViwerFragmentAdapter.currentCategoryTranslate = null;
		ListView lvMainPodcasts = (ListView) findViewById(R.id.lv_main_podcasts);
		lvMainPodcasts.setLongClickable(false);

		// An unfinished earlier search is cancelled and its footer removed, so only one search and
		// one footer are active.
		if (podcastFinder != null
				&& podcastFinder.getStatus() != AsyncTask.Status.FINISHED) {
			podcastFinder.cancel(true);
			lvMainPodcasts
					.removeFooterView(PodcastFinder.footer);
			lvMainPodcasts.setFooterDividersEnabled(true);
		}
		lastSearch = sarchQuery;
		podcastFinder = new PodcastFinder(MainActivity.this, sarchQuery);
		menuSettings.setPodcastFinder(podcastFinder);
		
		// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this search
		// run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			podcastFinder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			podcastFinder.execute();
		}
		
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragmentActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	
	/**The onOptionsItemSelected method handle the click on the 
	 * Left Up button in the header and the right menu*/
	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int idHome;
		int idMenu;
		// In those languages the two buttons swap roles: item_open_categories opens the left
		// settings menu, and the home button opens the right categories menu.
		if (checkLanguage()){
			idHome = R.id.item_open_categories;
			idMenu = android.R.id.home;
		} else {
			idHome = android.R.id.home;
			idMenu = R.id.item_open_categories;
		}
		
		// If no menu is open, the left one opens; if either is open, toggle closes it.
		if (item.getItemId() == idHome) {
			if (!MenuIsopened)
				menu.showMenu();
			else
				menu.toggle();
		}

		if (item.getItemId() == R.id.item_settings) {

		}
		if (item.getItemId() == idMenu) {
			// Favourites runs in LEFT mode, so LEFT_RIGHT is needed before the secondary menu can
			// show. The close listener restores LEFT.
			if(MenuIsInFavourite)
				menu.setMode(SlidingMenu.LEFT_RIGHT);
			if (!MenuCategoriesIsopened)
				menu.showSecondaryMenu();
			else
				menu.toggle();
		}

		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onKeyUp(int, android.view.KeyEvent)
	 */
	/**Handle the menu button (The left Settings Menu)*/
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the menu key is handled here. Every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!MenuIsopened)
				menu.showMenu();
			else
				menu.toggle();
			result = true;
		}
		
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	/**The instance state is intentionally not saved.*/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onKeyDown(int, android.view.KeyEvent)
	 */
	/**Handle the back button (Close menu or go to Trending)*/
	/**Handle the enter key (start the search)*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			startSearch();
		} else {
			// A back press while a menu is showing only closes the menu.
			if (menu.isMenuShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
				menu.toggle();
				MenuCategoriesIsopened = false;
			} else {
				// On the start category with a title set, back must be pressed twice within 2000
				// ms to exit. On any other category, back returns to the start category.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Go to trending:
					if (ViwerFragmentAdapter.currentCategory
							.equals(MySingltone.getStartCategory())
							&& ViwerFragmentAdapter.currentCategoryTranslate != null) {

						if (doubleBackToExitPressedOnce) {
							finish();
							// After finish() the home intent sends the user to the launcher
							// instead of an earlier activity.
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
							return result;
						}
						doubleBackToExitPressedOnce = true;
						Toast.makeText(this, getResources().getString(R.string.backPressed), Toast.LENGTH_SHORT).show();

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								doubleBackToExitPressedOnce = false;
							}
						}, 2000);
					} else {
						// Go to Trending set start the basic data:
						ViwerFragmentAdapter.currentCategory = MySingltone
								.getStartCategory();
						// A non-null title here means the next back press takes the exit path.
						ViwerFragmentAdapter.currentCategoryTranslate = startCategoryTitle();

						if (podcastFinder != null
								&& podcastFinder.getStatus() != AsyncTask.Status.FINISHED) {
							podcastFinder.cancel(true);
							ListView lvMainPodcasts = (ListView) findViewById(R.id.lv_main_podcasts);
							lvMainPodcasts
									.removeFooterView(PodcastFinder.footer);
							lvMainPodcasts.setFooterDividersEnabled(true);
						}
						Utiles.goToFeedCategory(MainActivity.this);
						
						return result;
					}

				}
				if (keyCode == KeyEvent.KEYCODE_HOME) {
					finish();
				} else {
					result = super.onKeyDown(keyCode, event);
				}
			}
		}
		return result;
	}

	/**
	 * Show dialog for removing a podcast or a favourite.
	 *
	 * @param position the position
	 * @param activity the activity
	 * @param isEpisod the is episod
	 * @param isFeed the is feed
	 * @param mService the m service
	 */
	public static void showDialogRemove(int position, FragmentActivity activity,
			boolean isEpisod, boolean isFeed, DownloadService mService) {
		DialogRemovePodcast dialogRemove = new DialogRemovePodcast();
		dialogRemove.myConstructor(position, activity,
				MySingltone.getOpenDatabase(), isEpisod, isFeed, mService);
		dialogRemove.show(activity.getSupportFragmentManager(), "dialogRemove");
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The UI is built only here, once the service is connected, so initialization() runs again
		// on every reconnection.
		playerBinder = (DownloadServiceBinder) binder;
		downloadService = playerBinder.downloadService;
		mBound = true;
		initialization();
	}

	/**
	 * On click play on the small player.
	 *
	 * @param v the v
	 */
	public void onClickPlay(View v) {
		if (mSmallPlayer != null)
			mSmallPlayer.onClickPlay(v);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSmallPlayer != null) {
			mSmallPlayer.stopProgress();
			mSmallPlayer = null;
		}

		// Unbind errors are logged and ignored, and mBound is cleared either way.
		if (mBound) {
			try {
				unbindService(this);
				playerBinder = null;
			} catch (Exception ex) {
				Log.v("Progress",
						"Progress unbind failed: " + ex.getMessage());
			}
			mBound = false;
		}
		finilazer();
	}

	/**
	 * Finalize the adapter and null all the variables.
	 */
	private void finilazer() {
        // If the service never connected, mAdapter is null. The resulting exception is caught and
        // printed, and the later fields are left as they are.
        try {
    		mAdapter.getData(0).clear();
    		mAdapter.getData(1).clear();
    		mAdapter.getData(2).clear();
    		mAdapter.nuller();
            podcastFinder = null;
            downloadService = null;
            mAdapter = null;
            menu = null;
            mPager = null;
            menuSettings = null;
            searchView = null;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
   }

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays until onDestroy unbinds it; the service may connect again.
	}

	/**
	 * Start service.
	 */
	public void startService() {
		Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
	}

	/**
	 * Bind the main activity into the service.
	 */
	public void bind() {
		Intent intent = new Intent(this, DownloadService.class);
		mBound = bindService(intent, this, 0);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStart()
	 */
    @Override
    protected void onStart() {
        super.onStart();
        
    	// On first run the help screen replaces this activity.
    	if (MySingltone.getAllSettings().firstRun) {
            Intent mainIntent = new Intent(this, HelpActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }
	
}
