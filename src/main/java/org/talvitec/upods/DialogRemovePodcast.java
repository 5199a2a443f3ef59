/*
 * Confirms a removal with an OK/Cancel dialog and, on OK, carries it out directly through the
 * database handle and activity given to myConstructor. The two flags choose the removal: isEpisod
 * wins over isFeed, and with neither set, the podcast at position in the Downloaded list loses all
 * its files and rows. myConstructor must be called before the dialog is shown, because
 * onCreateDialog and remove read the stored activity, database and position.
 */
package org.talvitec.upods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import java.io.File;

/**
 * Asks before removing, then removes one of three things: a downloaded episode (isEpisod), the
 * podcast of an added feed from the added category (isFeed), or all downloads of a podcast on the
 * Downloaded page. The list it was opened from shows the change.
 */
public class DialogRemovePodcast extends DialogFragment {

	/**
	 * Row index in whichever list the dialog was opened from; remove reads the item at this index.
	 */
	private int position;
	private FragmentActivity activity;
	private SQLiteDatabase myDataBase;
	private boolean isEpisod;
	private boolean isFeed;

	public void myConstructor(int position, FragmentActivity activity, SQLiteDatabase database,
			boolean isEpisod, boolean isFeed, DownloadService downloadService) {
		this.position = position;
		this.activity = activity;
		this.myDataBase = database;
		this.isEpisod = isEpisod;
		this.isFeed = isFeed;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.remove))
				.setMessage(getResources().getString(R.string.remove_question))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								remove();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), null).create();
	}

	public void remove() {
		if (isEpisod) {
			removeEpisod();
		} else if (isFeed) {
			PodcastItems podcast = (PodcastItems) ((ListView) activity.findViewById(R.id.lv_main_podcasts))
					.getItemAtPosition(position);
			// The podcast row is kept. Clearing category only takes it out of the added category,
			// and then goToFeedCategory is called.
			myDataBase.execSQL("UPDATE All_podcasts SET category = NULL WHERE id = ?",
					new Object[] { podcast.id });
			Utiles.goToFeedCategory(activity);
		} else {
			ListView list = (ListView) activity.findViewById(R.id.lv_downloaded);
			PodcastItems podcast = (PodcastItems) list.getItemAtPosition(position);
			// Files are deleted first, while the rows still give each file's folder and title. The
			// rows are deleted afterwards; in the opposite order nothing would be left to find the
			// files by.
			Cursor cursor = myDataBase.rawQuery("SELECT * FROM Downloaded WHERE podcast_id = ?",
					new String[] { String.valueOf(podcast.id) });
			while (cursor.moveToNext()) {
				deleteFile(cursor.getString(cursor.getColumnIndex("path")),
						cursor.getString(cursor.getColumnIndex("title")));
			}
			cursor.close();
			myDataBase.execSQL("DELETE FROM Downloaded WHERE podcast_id = ?", new Object[] { podcast.id });
			// The count is reset rather than lowered, because every download of the podcast has
			// just been removed.
			myDataBase.execSQL("UPDATE All_podcasts SET downl_number = 0 WHERE id = ?",
					new Object[] { podcast.id });
			((PodcastListAdapter) list.getAdapter()).remove(podcast);
		}
	}

	/** A downloaded episode of the list in ActivityEpisods: its file, its row and its count. */
	private void removeEpisod() {
		// Reads the static adapter of ActivityEpisods, so that screen must have filled it.
		Episod episod = ActivityEpisods.myAdapter.getItem(position);
		// The downloaded list keeps the episode's folder in mp3Url.
		deleteFile(episod.mp3Url, episod.title);
		// Rows are matched by title only, so every Downloaded row with this title is deleted.
		myDataBase.execSQL("DELETE FROM Downloaded WHERE title = ?", new Object[] { episod.title });
		// Example: a podcast with downl_number 2 has 1 after one episode is removed. The podcast
		// id comes from the activity's own launch extras.
		myDataBase.execSQL("UPDATE All_podcasts SET downl_number = downl_number - 1 WHERE id = ?",
				new Object[] { activity.getIntent().getExtras().getInt("podcastId") });
		ActivityEpisods.myAdapter.remove(episod);
	}

	private void deleteFile(String folder, String title) {
		// The path is the folder joined by getFullFilePath with the title passed through
		// nameChecker. An empty result is skipped.
		String file = Utiles.getFullFilePath(folder, Utiles.nameChecker(title));
		if (!file.equals(""))
			new File(file).delete();
	}
}
