/*
 * Adds a podcast from a feed URL. myConstructor must be called before execute to supply the link,
 * context and both dialogs. onPreExecute opens the shared database and locks the progress dialog.
 * doInBackground parses the feed with XMLParser, reads the title, explicit flag, description and
 * cover, and writes through writeToDb. onPostExecute dismisses both dialogs, then either shows an
 * error toast or opens the "added" category.
 */
package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FeedAdder extends AsyncTask<Void, Void, Void> {

	private String title = "";
	private String explict = "";
	private String summary = "";
	private byte[] cover;

	private Context mContext;
	private ProgressDialog dialog;
	private DialogFragment df;
	private SQLiteDatabase myDataBase;
	private String feedLink;
	private boolean isError;

	public FeedAdder() {
	}

	public void myConstructor(String feedLink, Context mContext,
			ProgressDialog dialog, DialogFragment df) {
		this.feedLink = feedLink;
		this.mContext = mContext;
		this.dialog = dialog;
		this.isError = false;
		this.df = df;
	}

	@Override
	protected void onPostExecute(Void result) {
		df.setCancelable(true);
		dialog.dismiss();
		df.dismiss();
		if (isError == true) {
			Toast.makeText(
					mContext,
					mContext.getResources().getString(
							R.string.impossiable_add), Toast.LENGTH_SHORT)
					.show();
		} else {
			// The static category must be set before goToFeedCategory so the destination shows the
			// added feeds.
			ViwerFragmentAdapter.currentCategory = mContext.getResources()
					.getString(R.string.category_added);
			Utiles.goToFeedCategory(mContext);
		}
	}

	@Override
	protected void onPreExecute() {
		myDataBase = MySingltone.getOpenDatabase();
		dialog.setCancelable(false);
	}

	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(Void... params) {
		try {
			XMLParser mParser = new XMLParser();
			mParser.getXmlFromUrl(feedLink);
			Document doc = mParser.getDomElement();
			// The first title element is taken as the feed's title and cleaned with quotesKiller.
			// writeToDb uses it as the lookup key.
			title = doc.getElementsByTagName("title").item(0).getTextContent();
			title = Utiles.quotesKiller(title);

			NodeList nl = doc.getElementsByTagName("itunes:explicit");
			// The explicit tag is optional; without it, explict stays empty and the row is stored
			// as non-explicit.
			if (nl.item(0) != null)
				explict = nl.item(0).getTextContent();

			summary = doc.getElementsByTagName("description").item(0)
					.getTextContent();

			// A cover from url elements is tried first. Only when there are none does it fall back
			// to itunes:image, taking either its text or its href attribute.
			nl = doc.getElementsByTagName("url");
			if (nl.getLength() == 0) {
				nl = doc.getElementsByTagName("itunes:image");
				if (nl.getLength() != 0) {

					if (!nl.item(0).getTextContent().isEmpty()
							&& isImage(nl.item(0).getTextContent())) {
						cover = getLogoImage(nl.item(0).getTextContent());
						// writeToDb inserts only when no row has this title. Later calls find that
						// row and only reset its category, so the first call decides the stored
						// cover.
						writeToDb();
					}

					// If itunes:image has no href, getNamedItem returns null, and the resulting
					// exception marks the whole add as failed.
					if (isImage(nl.item(0).getAttributes().getNamedItem("href")
							.getNodeValue())) {
						String writeToLg = "Link: "
								+ nl.item(0).getAttributes()
										.getNamedItem("href").getNodeValue();
						Log.i("PARSER", writeToLg);
						cover = getLogoImage(nl.item(0).getAttributes()
								.getNamedItem("href").getNodeValue());
					}

					writeToDb();
				}
				writeToDb();
			}

			// A feed with neither element has no node here; the row keeps its fallback cover.
			if (nl.item(0) != null && isImage(nl.item(0).getTextContent())) {
				cover = getLogoImage(nl.item(0).getTextContent());
			}
			writeToDb();
		} catch (Exception e) {
			Log.i("PARSER", e.toString());
			isError = true;
		}

		return null;
	}

	@SuppressLint("NewApi")
	private byte[] getLogoImage(String url) {
		byte[] bs;
		InputStream is = null;
		try {
			URL imageUrl = new URL(url);
			URLConnection ucon = imageUrl.openConnection();
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			Bitmap bm = BitmapFactory.decodeStream(bis);
			if (bm.getHeight() > 300 || bm.getWidth() > 300) {
				bm = Bitmap.createScaledBitmap(bm, 300, 300, false);
			}
			ByteArrayOutputStream compressedImage = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 80, compressedImage);
			bs = compressedImage.toByteArray();
			bis.close();

		} catch (Exception e) {
			Log.d("ImageManager",
					"Error in image: " + e.toString());
			Utiles.closeQuietly(is);
			bs = null;
		}
		return bs;
	}

	/**
	 * Picks the smaller of the rounded height and width ratios. For example, 1200x900 against
	 * 300x300 gives ratios 4 and 3, so 3. Returns 1 when the image already fits.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Compares the last dot-separated token case-sensitively, so "a.PNG" and "a.jpg?s=1" are both
	 * rejected. A string with no dot is compared whole.
	 */
	private boolean isImage(final String imageHtml) {
		StringTokenizer myTokenizer = new StringTokenizer(imageHtml, ".");
		String extension = "";

		// the last dot-separated token is the extension
		for (int i = 0, tokenCount = myTokenizer.countTokens(); tokenCount > i; i++)
			extension = myTokenizer.nextToken();

		if (extension.equals("png") || extension.equals("jpg")
				|| extension.equals("jpeg") || extension.equals("gif"))
			return true;

		return false;
	}

	/**
	 * An existing row only has its category reset. A new row gets the fallback cover when none was
	 * found, and last_update is left empty, which is what lets FavouritesUpdater look up the date
	 * later.
	 */
	private void writeToDb() {
		String sql;

		Cursor checkCursor = myDataBase
				.rawQuery("Select * from All_podcasts where title=?",
						new String[] { title });
		checkCursor.moveToFirst();

		if (checkCursor.moveToFirst()) {
			int podcastId = checkCursor.getInt(checkCursor.getColumnIndex("id"));
			checkCursor.close();

			myDataBase.execSQL("UPDATE All_podcasts set category='"
					+ mContext.getResources().getString(R.string.category_added)
					+ "' where id=" + podcastId);

		} else {
			checkCursor.close();

			if (cover == null) {
				cover = getLogoImage("http://ichef.bbci.co.uk/podcasts/artwork/229/ht.jpg");
			}
			sql = "INSERT INTO All_podcasts (title,summary,cover,link,category,isFavourite,downl_number,isExplict,isUpdated,last_update) values(?,?,?,?,?,?,?,?,?,?)";
			SQLiteStatement insertStmt = myDataBase.compileStatement(sql);
			insertStmt.clearBindings();
			insertStmt.bindString(1, title);
			insertStmt.bindString(2, summary);
			// If the fallback download also fails, cover is null and bindBlob throws, so
			// doInBackground reports an error.
			insertStmt.bindBlob(3, cover);
			insertStmt.bindString(4, feedLink);
			insertStmt.bindString(5, mContext.getResources().getString(
					R.string.category_added));
			insertStmt.bindString(6, "false");
			insertStmt.bindLong(7, 0);
			// Only the value "explicit", in any case, is stored as true; other values such as
			// "yes" are stored as false.
			if (explict.equalsIgnoreCase("explicit")) {
				insertStmt.bindString(8, "true");
			} else {
				insertStmt.bindString(8, "false");
			}
			insertStmt.bindString(9, "false");
			insertStmt.bindString(10, "");
			insertStmt.executeInsert();

			Log.i("DataBase", title + " - aded to db");
		}

	}

}
