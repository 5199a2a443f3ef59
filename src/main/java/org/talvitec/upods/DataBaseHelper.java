package org.talvitec.upods;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * Creates podcasts.db: the Category table (its first row is the start category), All_podcasts and
 * Downloaded, with the columns the other classes read and write.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	/** Category titles in the order of the strings category1..category11. */
	private static final String[] CATEGORIES = { "Popular", "News", "Comedy", "Music",
			"Technology", "Science", "Sports", "Business", "Education", "Arts", "Added" };

	public DataBaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	/** Creates the tables and the category rows when the database does not exist yet. */
	public void createDataBase() throws IOException {
		getWritableDatabase();
	}

	public void openDataBase() throws SQLException {
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Category (title TEXT)");
		db.execSQL("CREATE TABLE All_podcasts (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
				+ "summary TEXT, cover BLOB, link TEXT, category TEXT, isFavourite TEXT, "
				+ "downl_number INTEGER DEFAULT 0, isExplict TEXT, isUpdated TEXT, last_update TEXT)");
		db.execSQL("CREATE TABLE Downloaded (title TEXT, summary TEXT, cover BLOB, path TEXT, "
				+ "podcast_id INTEGER, duration TEXT, updateLength TEXT)");
		for (String category : CATEGORIES) {
			ContentValues row = new ContentValues();
			row.put("title", category);
			db.insert("Category", null, row);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
