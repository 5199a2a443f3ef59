/*
 * Shows one podcast's header (title, description, cover, explicit badge) and its episode list,
 * which comes either from a background EpisodsGetter fetch or from the local Downloaded table.
 * onCreate only starts and binds DownloadService. Almost all setup waits for onServiceConnected,
 * which calls initialization() once the service is known, so the views, the broadcast receiver and
 * the list all depend on that connection. The favourite menu item reads and writes the
 * All_podcasts table through isInFavourite and addToFavourite, and the two share currentPodcastId.
 * onDestroy unbinds the service and drops references, and Back cancels a running fetch before
 * returning to MainActivity.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@SuppressLint("ShowToast")
public class ActivityEpisods extends SherlockFragmentActivity implements
		ServiceConnection, AdapterView.OnItemClickListener {

	private ImageView btnExplict;
	private ListView lvEpisods;
	private TextView podcastTitle;
	private TextView podcastDiscription;

	private ArrayList<Episod> downloadedepisod;

	private ImageView podcastCover;
	private DownloadServiceBinder downloadBinder;
	/**
	 * Static and public, so it is shared across instances of this activity; onCreate and finilazer
	 * set it back to null.
	 */
	public static EpisodsListAdapter myAdapter;
	private MenuItem imgAddFavorite;
	private Bundle extras;
	private DownloadService downloadService;
	private EpisodsGetter taskGetEpisods;
	private SQLiteDatabase myDataBase;

	private String url;
	private DialogShowNotes dialogNotes;
	/**
	 * Starts as the podcastId extra, but isInFavourite replaces it with the id of the row found by
	 * title when no row has the original id.
	 */
	private int currentPodcastId ;
	private boolean fromDownloaded;
	private boolean mBound;
	private SmallPlayer mSmallPlayer;
	private BroadcastReceiver mIntentReceiver;

	/**
	 * Total lines shared by title and description: a title needing 2 lines leaves 7 - 2 = 5 for
	 * the description.
	 */
	private final int MAX_LN = 7;

	final int version = android.os.Build.VERSION.SDK_INT;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_episods);

		myAdapter = null;
		downloadBinder = null;
		mBound = false;
		myDataBase = MySingltone.getOpenDatabase();
		// Starting the service before binding keeps it running apart from this binding; bind()
		// passes flag 0, which does not create the service by itself.
		startService();
		bind();
	}

	@SuppressLint("NewApi")
	private void initialization() {


		MySingltone.setPlayIsStarted(false);
		dialogNotes = new DialogShowNotes();

		// The mini player is built only when a track is loaded; onClickPlay and onDestroy both
		// check it for null.
		if (downloadService.sPlayer.track != null) {
			mSmallPlayer = new SmallPlayer(ActivityEpisods.this, downloadService);
		}
		lvEpisods = (ListView) findViewById(R.id.lvEpisods);
		lvEpisods.setOnItemClickListener(this);
		podcastTitle = (TextView) findViewById(R.id.tvPodcastTitleInEpisods);
		podcastDiscription = (TextView) findViewById(R.id.tvDiscriptionInEpisods);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			podcastDiscription.setEllipsize(TextUtils.TruncateAt.END);
	
		podcastCover = (ImageView) findViewById(R.id.imgPodcastCoverInEpisods);
		btnExplict = (ImageView) findViewById(R.id.btnExplict);
		extras = getIntent().getExtras();
		// Prefers the cover passed in the intent. Otherwise, only when launched with fromPlayers,
		// the stored blob is read by title. Any exception, such as an empty cursor when no row
		// matches, falls back to the current track cover and then to the lazy_load placeholder.
		// Without fromPlayers and without a cover extra, currentIcon keeps its previous static
		// value.
		if (extras.getParcelable("cover") != null) {
			PodcastItems.currentIcon = getIntent().getParcelableExtra("cover");
		} else {
			Cursor coverCursor = null;
			try {
				if (extras.getBoolean("fromPlayers", false)) {
					coverCursor = myDataBase
							.rawQuery(
									"Select cover from All_podcasts where title='"
											+ Utiles.quotesKiller(extras
													.getString("podcatTitle"))
											+ "'", null);
					coverCursor.moveToFirst();

					byte[] blob = coverCursor.getBlob(coverCursor
							.getColumnIndex("cover"));
					PodcastItems.currentIcon = BitmapFactory.decodeByteArray(blob, 0,
							blob.length);

					coverCursor.close();
				}
			} catch (Exception e) {
				if (coverCursor != null)
					coverCursor.close();
				if (PodcastItems.currentIcon == null && downloadService.sPlayer.track != null) 
					PodcastItems.currentIcon = Utiles.drawableToBitmap(downloadService.sPlayer.currentTrackCover);
					
				if(PodcastItems.currentIcon == null)
					PodcastItems.currentIcon = Utiles.drawableToBitmap(getResources().getDrawable(R.drawable.lazy_load));
			}
		}
		url = extras.getString("podcatLink");
		currentPodcastId = extras.getInt("podcastId");
		fromDownloaded = extras.getBoolean("fromDownloaded");
		// The title's line count is measured from its text, and the description gets whatever is
		// left of MAX_LN.
		int titleLine = Utiles.getTitleTextVewMaxLn(this, extras.getString("podcatTitle"));
		int discrLine = MAX_LN - titleLine;
		
		podcastTitle.setLines(titleLine);
		podcastTitle.setTypeface(MySingltone.getRobotoMedium());
		podcastTitle.setTextSize(Utiles.fontSizeSetter(this, 14, 15));
		
		podcastDiscription.setLines(discrLine);
		podcastDiscription.setTextSize(Utiles.fontSizeSetter(this, 13, 14));
		podcastDiscription.setTypeface(MySingltone.getRobotoLight());
		
		podcastTitle.setText(extras.getString("podcatTitle"));
		podcastDiscription.setText(extras.getString("podcatDiscription"));
		
		// Online podcasts are fetched asynchronously by EpisodsGetter. From Honeycomb on, the
		// thread pool executor keeps the fetch from queuing behind other AsyncTasks on the default
		// serial executor. Downloaded podcasts are read locally instead.
		if (!fromDownloaded) {
			taskGetEpisods = new EpisodsGetter(ActivityEpisods.this, url,PodcastItems.currentIcon,
					downloadService, myDataBase, podcastDiscription, extras.getString("podcatTitle"));
			if (version >= Build.VERSION_CODES.HONEYCOMB)
				taskGetEpisods.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				taskGetEpisods.execute();
		} else {
			loadListView();
		}
		podcastCover.setImageBitmap(PodcastItems.currentIcon);

		// The badge appears only when the extra is exactly the string "true".
		if (extras.getString("podcastExplict").equals("true"))
			btnExplict.setVisibility(View.VISIBLE);
		// Registered here rather than only in onResume, because the first onResume runs before the
		// service connects and skips registration; the flag lets onPause unregister it.
		mIntentReceiver = new MIntentReceiver();
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction(Mp3Downloader.CUSTOM_INTENT);
		registerReceiver(mIntentReceiver, intentToReceiveFilter);
		mReceiversRegistered = true;
	}

	@SuppressWarnings("unchecked")
	public void loadListView() {
		// Builds one Episod per Downloaded row for this podcast, using the shared cover, the
		// stored file path and the play label. No rows gives an empty adapter.
		downloadedepisod = new ArrayList<Episod>();
		Cursor cursor = myDataBase.rawQuery(
				"Select * from " + "Downloaded where podcast_id="
						+ currentPodcastId,
				null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				downloadedepisod.add(new Episod(cursor.getString(cursor
						.getColumnIndex("title")), cursor.getString(cursor
						.getColumnIndex("summary")), PodcastItems.currentIcon, cursor.getString(cursor
						.getColumnIndex("path")), getResources().getString(
						R.string.play), cursor.getString(cursor
						.getColumnIndex("duration")), cursor.getString(cursor
						.getColumnIndex("updateLength"))));
				cursor.moveToNext();
			}

		}
		cursor.close();
		myAdapter = new EpisodsListAdapter(ActivityEpisods.this,
				R.layout.episods_listview_item_row, downloadedepisod,downloadService);
		myAdapter.setDatabase(myDataBase);
		lvEpisods.setDivider(getResources().getDrawable(R.drawable.devider));
		lvEpisods.setDividerHeight(1);
		lvEpisods.setAdapter(myAdapter);
		// A long press opens the shared removal dialog for that position.
		lvEpisods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				MainActivity.showDialogRemove(position, ActivityEpisods.this, true, false,downloadService);
				return true;
			}
		});

	}

	public void onClickPlay(View v) {
		if (mSmallPlayer != null) 
			mSmallPlayer.onClickPlay(v);
	}

	/**
	 * Looks the podcast up by id first. If no row matches, it searches by title and adopts that
	 * row's id, so later UPDATEs by id reach it. If neither matches, reading the empty cursor
	 * throws, and both callers treat that exception as "not stored". The finally block closes
	 * whichever cursor is current.
	 */
	private boolean isInFavourite() {
		Cursor isfav = myDataBase.rawQuery(
				"SELECT * FROM " + "All_podcasts WHERE id=" + currentPodcastId,
				null);
		isfav.moveToFirst();

		try {
			if (isfav.getCount() == 0) {
				isfav.close();
				isfav = myDataBase.rawQuery(
						"SELECT * FROM " + "All_podcasts WHERE title=?",
						new String[] { extras.getString("podcatTitle") });
				isfav.moveToFirst();
				currentPodcastId = isfav.getInt(isfav.getColumnIndex("id"));
			}
			return isfav.getString(isfav.getColumnIndex("isFavourite")).equals(
					"true");
		} finally {
			isfav.close();
		}
	}

	public void addToFavourite() {
		// An empty description is taken to mean the podcast data is not loaded yet (EpisodsGetter
		// is given this view), so only a wait message is shown.
		if (podcastDiscription.getText().toString().equals("")) {
			Toast.makeText(
					ActivityEpisods.this,
					getResources().getString(R.string.please_wait),
					Toast.LENGTH_SHORT).show();

		} else {
			boolean isFavourite;
			// The exception path inserts a new row already marked favourite, with the cover
			// compressed to PNG and downl_number 0. It then returns so the toggle below does not
			// run on the new row.
			try {
				isFavourite = isInFavourite();
			} catch (Exception e) {
				// Podcast is not stored yet: insert it as a favourite
				Bitmap bmp = PodcastItems.currentIcon;
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				String sql = "Insert into "
						+ "All_podcasts (title,summary,cover,link,isFavourite,downl_number,isExplict) values(?,?,?,?,?,?,?)";
				SQLiteStatement insertStmt = myDataBase.compileStatement(sql);
				insertStmt.clearBindings();
				insertStmt.bindString(1, extras.getString("podcatTitle"));
				insertStmt.bindString(2, podcastDiscription.getText()
						.toString());
				insertStmt.bindBlob(3, byteArray);
				insertStmt.bindString(4, extras.getString("podcatLink"));
				insertStmt.bindString(5, "true");
				insertStmt.bindLong(6, 0);
				insertStmt.bindString(7, extras.getString("podcastExplict"));
				insertStmt.executeInsert();

				imgAddFavorite
						.setIcon(R.drawable.ic_favourite_full);
				// The player is told about the new favourite only while the service is bound.
				if (downloadBinder != null) {
					downloadService.sPlayer.runFavouriteUpgrade(extras
							.getString("podcatTitle"));
				}
				return;
			}
			// Toggles the flag by currentPodcastId; only a switch to favourite notifies the
			// player.
			if (isFavourite) {
				myDataBase.execSQL("UPDATE " + "All_podcasts SET"
						+ " isFavourite = 'false'" + " WHERE id="
						+ currentPodcastId);
				imgAddFavorite
						.setIcon(R.drawable.ic_favourite_empty);
			} else {
				myDataBase.execSQL("UPDATE " + "All_podcasts SET"
						+ " isFavourite = 'true'" + " WHERE id="
						+ currentPodcastId);
				imgAddFavorite
						.setIcon(R.drawable.ic_favourite_full);

				if (downloadBinder != null) {
					downloadService.sPlayer.runFavouriteUpgrade(extras
							.getString("podcatTitle"));
				}
			}
		}

	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {

		// initialization() must run before setCurrentPodcastName, because the name comes from the
		// title view that it fills.
		downloadBinder = (DownloadServiceBinder) iBinder;
		downloadService = downloadBinder.downloadService;
		initialization();
		downloadBinder.downloadService.setCurrentPodcastName(podcastTitle.getText().toString());
		mBound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The binding stays until onDestroy unbinds it; the service may connect again.
	}

	public void startService() {
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
	}

	public void bind() {
		Intent intent = new Intent(this, DownloadService.class);
		mBound = bindService(intent, this, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSmallPlayer != null) {
			mSmallPlayer.stopProgress();
			mSmallPlayer = null;
		}
		// Unbinding is attempted once bindService succeeded, connected or not, and a failure is
		// logged, not thrown.
		if (mBound) {
			try {
				unbindService(this);
				downloadService = null;
			} catch (Exception e) {
				Log.v("Progress", "Progress unbind failed: " + e.getMessage());
			}
			mBound = false;
		}
		finilazer();
	}

	@SuppressWarnings("static-access")
	private void finilazer() {
		try {
			taskGetEpisods = null;
			dialogNotes = null;
			downloadedepisod.clear();
			downloadedepisod = null;
			lvEpisods = null;
			downloadService = null;
			myAdapter.getData().clear();
			myAdapter.clear();
			myAdapter = null;

		} catch (Exception e) {
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

@Override
protected void onResume() {
	super.onResume();
	// Before the service connects, initialization() has not made the receiver yet.
	if (mIntentReceiver == null)
		return;
	IntentFilter intentToReceiveFilter = new IntentFilter();
	intentToReceiveFilter.addAction(Mp3Downloader.CUSTOM_INTENT);
	registerReceiver(mIntentReceiver, intentToReceiveFilter);
	mReceiversRegistered = true;
}

/**
 * Tracks registration so onPause unregisters only a registered receiver; initialization and
 * onResume both set it.
 */
private boolean mReceiversRegistered = false;
@Override
public void onPause() {
	super.onPause();
	if(mReceiversRegistered) {
		unregisterReceiver(mIntentReceiver);
		mReceiversRegistered = false;
	}
}

	@Override
	public void onBackPressed() {
		// Cancels a fetch that is still running, then opens MainActivity explicitly and finishes
		// instead of relying on the back stack.
		if (taskGetEpisods != null
				&& taskGetEpisods.getStatus() != AsyncTask.Status.FINISHED) {
			taskGetEpisods.cancel(true);

		}
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The header row that EpisodsGetter keeps in a static field is recognised by view equality
		// and ignored. Any other row opens the show-notes dialog for the adapter item at that
		// position.
		boolean isHeader = false;
		if (EpisodsGetter.header != null) {
			if (v.equals(EpisodsGetter.header)) 
				isHeader = true;
			else 
				isHeader = false;
			
		}
		if (!isHeader) {
			dialogNotes.myConstructor(myAdapter
					.getItem(position));
			dialogNotes.show(getSupportFragmentManager(), "dialogNotes");
		}
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before Ice Cream Sandwich the action bar gets a tiled stripe background. mutate() keeps
		// the tile mode from changing the drawable state shared with other users of the resource.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Drawable d = getResources().getDrawable(
					R.drawable.bg_stripes_medium);
			d.mutate();
			((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			getSupportActionBar().setBackgroundDrawable(d);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportMenuInflater().inflate(R.menu.activity_episods_menu, menu);
		imgAddFavorite = menu.findItem(R.id.item_favourite);
		// The icon follows the stored flag. The exception case, where the podcast is not stored
		// yet, shows the empty icon. This call may also update currentPodcastId.
		try {
			if (isInFavourite()) 
				imgAddFavorite.setIcon(R.drawable.ic_favourite_full);
			else 
				imgAddFavorite.setIcon(R.drawable.ic_favourite_empty);
			
		} catch (Exception e) {
			imgAddFavorite.setIcon(R.drawable.ic_favourite_empty);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == R.id.item_notes) {
			String discriptInDialog = extras.getString("podcatDiscription");
			if (discriptInDialog.contains(getResources().getString(R.string.released))) {
			}

			// The info dialog shows the description view's current text, which may differ from the
			// podcatDiscription extra.
			SimpleDialog dialogInfo = new SimpleDialog();
			dialogInfo.myCostructor(
					extras.getString("podcatTitle"), podcastDiscription
							.getText().toString());
			dialogInfo.show(getSupportFragmentManager(), "dialogInfo");
		}
		if (id == R.id.item_favourite) {
			addToFavourite();
		}

		return super.onOptionsItemSelected(item);
	}

}
