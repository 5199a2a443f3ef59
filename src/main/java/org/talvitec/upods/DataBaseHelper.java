/*
 * Wraps SQLiteOpenHelper for schema version 1. The first getWritableDatabase() on a missing file
 * runs onCreate, which builds three tables, inserts the eleven category rows in array order, and
 * then loads the asset catalogue one row per line, reading cover bytes from separate asset files.
 * createDataBase and openDataBase both just open the database, so either one triggers creation,
 * and later calls get the connection the helper keeps open.
 */
package org.talvitec.upods;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates podcasts.db: the Category table (its first row is the start category), All_podcasts and
 * Downloaded, with the columns the other classes read and write, and fills All_podcasts with the
 * catalogue that ships in assets/catalogue.txt.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper. onCreate runs only when no database of this name exists yet, and
	 * onUpgrade is called only when this number grows.
	 */
	private static final int VERSION = 1;
	/** Category titles in the order of the strings category1..category11. */
	private static final String[] CATEGORIES = { "Popular", "News", "Comedy", "Music",
			"Technology", "Science", "Sports", "Business", "Education", "Arts", "Added" };

	private final Context context;

	public DataBaseHelper(Context context, String name) {
		super(context, name, null, VERSION);
		this.context = context;
	}

	/** Creates the tables, the category rows and the catalogue when the database does not exist yet. */
	public void createDataBase() throws IOException {
		getWritableDatabase();
	}

	public void openDataBase() throws SQLException {
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// downl_number counts a podcast's downloaded episodes and starts at 0. Flags such as
		// isFavourite and isUpdated are kept as the text "true" or "false".
		db.execSQL("CREATE TABLE Category (title TEXT)");
		db.execSQL("CREATE TABLE All_podcasts (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
				+ "summary TEXT, cover BLOB, link TEXT, category TEXT, isFavourite TEXT, "
				+ "downl_number INTEGER DEFAULT 0, isExplict TEXT, isUpdated TEXT, last_update TEXT)");
		db.execSQL("CREATE TABLE Downloaded (title TEXT, summary TEXT, cover BLOB, path TEXT, "
				+ "podcast_id INTEGER, duration TEXT, updateLength TEXT)");
		// The rows have no key, so the order CATEGORIES gives them is their order of insertion.
		for (String category : CATEGORIES) {
			ContentValues row = new ContentValues();
			row.put("title", category);
			db.insert("Category", null, row);
		}
		try {
			// The IOException is wrapped because onCreate, as an override, cannot throw a checked
			// exception.
			insertCatalogue(db);
		} catch (IOException e) {
			// The creation is rolled back, so the next start tries again.
			throw new SQLiteException("catalogue not readable: " + e);
		}
	}

	/**
	 * Inserts the catalogue's podcasts: one a line, tab-separated category title, podcast title,
	 * summary, cover (a file in assets), feed link and explicit flag; lines starting with # are
	 * comments.
	 */
	private void insertCatalogue(SQLiteDatabase db) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(
				"catalogue.txt"), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Example: the line "News", tab, "Daily", tab, "Headlines", tab, "daily.png", tab,
				// a feed link, tab, "no" gives category News, title Daily and the bytes of
				// assets/daily.png as the cover. Each data line needs at least six tab-separated
				// fields.
				String[] fields = line.split("\t");
				ContentValues row = new ContentValues();
				row.put("category", fields[0]);
				row.put("title", fields[1]);
				row.put("summary", fields[2]);
				row.put("cover", readAsset(fields[3]));
				row.put("link", fields[4]);
				row.put("isExplict", fields[5]);
				// New catalogue podcasts start as not favourite and not updated, with an empty
				// last_update; downl_number takes its column default of 0.
				row.put("isFavourite", "false");
				row.put("isUpdated", "false");
				row.put("last_update", "");
				db.insert("All_podcasts", null, row);
			}
		} finally {
			// Closing in finally releases the asset even when an insert or readAsset throws
			// partway through.
			reader.close();
		}
	}

	/**
	 * Copies an asset into a byte array in 4 KB chunks. The loop ends when read returns -1 at end
	 * of stream, or a 0-byte read.
	 */
	private byte[] readAsset(String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
