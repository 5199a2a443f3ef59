/*
 * Static helpers shared across the app: string cleanup for file and track names, and audio and
 * video format checks against the format lists in MySingltone. There are also directory lookups,
 * screen-size-based layout values, network and download helpers, and a routine that loads a
 * category's podcasts from the database into the pager's second page.
 */
package org.talvitec.upods;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Utiles {
	/* Метод для проверки имени файла */
	public static String nameChecker(String fileName) {
		StringBuilder fName = new StringBuilder(fileName);
		StringBuilder forbidenChars = new StringBuilder("#|\\?*<\":>+[]/'“”‘’„“«»");

		for (int i = 0; i < fName.length(); i++) {
			for (int j = 0; j < forbidenChars.length(); j++) {
				if (fName.charAt(i) == forbidenChars.charAt(j)) {
					// After a deletion the next character shifts into index i, so i-- rechecks
					// that position. For example, "a##b" becomes "ab" with no character skipped.
					fName = fName.deleteCharAt(i);
					i--;
					break;
				}
			}
		}

		return fName.toString();
	}

	// Метод для удаления всех кавычек из текста
	public static String quotesKiller(String strWithQuotes) {
		StringBuilder strToReform = new StringBuilder(strWithQuotes);
		StringBuilder forbidenChars = new StringBuilder("''\"\"");

		for (int i = 0; i < strToReform.length(); i++) {
			for (int j = 0; j < forbidenChars.length(); j++) {
				if (strToReform.charAt(i) == forbidenChars.charAt(j)) {
					strToReform = strToReform.deleteCharAt(i);
					i--;
					break;
				}
			}
		}
		return strToReform.toString();
	}

	// Проверка папк на наличие аудио файлов.
	public static boolean isAudeo(String path) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				for (int j = 0; j < MySingltone.audeoFormats.size(); j++)
					if (new File(dir, children[i]).getPath().contains(MySingltone.audeoFormats.get(j)))
						return true;
			}
		}
		return false;
	}

	public static boolean containsAudeoFormat(String string) {
		for (int i = 0; i < MySingltone.audeoFormats.size(); i++) {
			if (string.contains(MySingltone.audeoFormats.get(i)))
				return true;
		}
		return false;
	}

	public static boolean containsVideoFormat(String string) {
		for (int i = 0; i < MySingltone.videoFormats.size(); i++) {
			if (string.contains(MySingltone.videoFormats.get(i)))
				return true;
		}
		return false;
	}

	public static String removeAudeoFormat(String string) {
		for (int i = 0; i < MySingltone.audeoFormats.size(); i++) {
			// Stops after the first format that changes the string, so at most one format is
			// stripped.
			if (string != string.replace(MySingltone.audeoFormats.get(i), "")) {
				string = string.replace(MySingltone.audeoFormats.get(i), "");
				break;
			}
		}
		return string;
	}

	/*
	 * Получение полного пути файла используется в том случае если имя файла
	 * задан
	 */
	public static String getFullFilePath(String path, String name) {
		File dir = new File(path);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				// Returns the path of the first child whose name contains the given fragment. It
				// returns "" when nothing matches or the path is not a directory.
				if (new File(dir, children[i]).getName().contains(name))
					return new File(dir, children[i]).getPath();
			}
		}
		return "";
	}

	public static int getTrackPosition(ArrayList<String> allTracks, String track) {
		for (int i = 0; i < allTracks.size(); i++) {
			if (allTracks.get(i).contains(track))
				return i;
		}
		return -1;
	}

	public static String getFileExtention(String name) {
		// With no dot, lastIndexOf gives -1, so the whole name is returned.
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/* Показывает подкасты текущей категории на второй странице */
	public static void goToFeedCategory(Context mContext) {
		ViewPager mPager = (ViewPager) ((Activity) mContext).findViewById(R.id.pager);
		Cursor cursor = MySingltone.getOpenDatabase().rawQuery("Select * from All_podcasts Where Category=?",
				new String[] { String.valueOf(ViwerFragmentAdapter.currentCategory) });
		ArrayList<PodcastItems> tempItems = new ArrayList<PodcastItems>();

		// Each row becomes a PodcastItems, with the last argument fixed to "false". The list is
		// then stored as page 1 of the adapter, and a fresh list adapter is built from it before
		// the pager switches to that page.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				byte[] bl = cursor.getBlob(cursor.getColumnIndex("cover"));
				tempItems.add(new PodcastItems(bl, cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("summary")),
						cursor.getString(cursor.getColumnIndex("link")), cursor.getInt(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("isExplict")), "false"));
				cursor.moveToNext();
			}
		}
		((ViwerFragmentAdapter) mPager.getAdapter()).setData(tempItems, 1);
		PodcastFinder.lvAdapter = null;

		ListView lvMainPodcasts = (ListView) ((Activity) mContext).findViewById(R.id.lv_main_podcasts);
		PodcastListAdapter lvAdapter = new PodcastListAdapter(mContext, R.layout.podcasts_listview_item_row,
				((ViwerFragmentAdapter) mPager.getAdapter()).getData(1), false);
		lvMainPodcasts.setId(R.id.lv_main_podcasts);
		lvMainPodcasts.setAdapter(lvAdapter);
		lvMainPodcasts.setLongClickable(true);
		mPager.setCurrentItem(1);
		tempItems.clear();
		cursor.close();
	}

	/* Получение размера экрана */
	public static int getWidth(Context mcontext) {
		WindowManager window = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		return display.getWidth();
	}

	public static int getHeight(Context mcontext) {
		WindowManager window = (WindowManager) mcontext.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		return display.getHeight();
	}

	/* Конвертор Drawble-Бипмад */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static boolean hasConnection(Context mContext) {
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
		if (networkInfo == null)
			return false;
		if (!networkInfo.isConnected())
			return false;
		if (!networkInfo.isAvailable())
			return false;
		return true;
	}

	public static int getTitleTextVewMaxLn(Context mContext, String str) {
		int screenWidth = getWidth(mContext);

		int titleLine = 0;

		// Widths from 650 to 719 match no branch and end up with 1. Example: width 480 and a
		// 60-character string give 60 / 25 = 2 lines.
		if (screenWidth >= 400 && screenWidth < 650) {
			titleLine = str.length() / 25;

		}

		if (screenWidth >= 720) {
			titleLine = str.length() / 34;

		}
		if (screenWidth < 400) {
			titleLine = str.length() / 15;

		}

		if (titleLine <= 0)
			titleLine = 1;
		return titleLine;
	}

	// В зависимости от размеров экрана определеняет размер шрифта
	public static float fontSizeSetter(Context mContext, float smallSize, float mediumSize) {
		int displayWidth = getWidth(mContext);
		if (displayWidth > 480)
			return mediumSize;
		return smallSize;

	}

	/* Устанавливает максимальную длину заголовка в зависимости от его размера */
	public static int maxLineSetter(Context mContext, int titleSize, int maxSize) {
		return maxSize - titleSize;
	}

	/* Определеяем заранее размер иконки в главном экране */
	public static float getMainScreenImageSize(Context mContext) {
		int displayWidth = getWidth(mContext);

		// A width of exactly 500 matches none of the three branches and falls through to 80.
		if (displayWidth < 400)
			return mContext.getResources().getDimension(R.dimen.cover_small);

		if (displayWidth >= 400 && displayWidth < 500)
			return mContext.getResources().getDimension(R.dimen.cover_medium);

		if (displayWidth > 500)
			return mContext.getResources().getDimension(R.dimen.cover_large);

		return 80;
	}

	/* Полчение логотипа по URL */
	public static byte[] getLogoImage(String urlAdress) {
		InputStream in = null;
		try {
			URL url = new URL(urlAdress);
			URLConnection connection = url.openConnection();
			in = connection.getInputStream();

			int contentLength = connection.getContentLength();
			ByteArrayOutputStream tmpOut;
			// The buffer is sized from the reported content length when known, otherwise it starts
			// at 16384 bytes. The stream is read in 512-byte chunks until read returns -1.
			if (contentLength != -1)
				tmpOut = new ByteArrayOutputStream(contentLength);
			else
				tmpOut = new ByteArrayOutputStream(16384);

			byte[] buf = new byte[512];
			while (true) {
				int len = in.read(buf);
				if (len == -1)
					break;
				tmpOut.write(buf, 0, len);
			}
			in.close();
			tmpOut.close();

			return tmpOut.toByteArray();
		} catch (Exception e) {
			Log.d("ImageManager", "Error in image: " + e.toString());
			closeQuietly(in);
			return null;
		}
	}

	/** Closes a stream left open by a failure; null and a failing close are ignored. */
	public static void closeQuietly(Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
		}
	}

	/* Проверяет, есть ли в имени русские буквы */
	public static boolean isRussian(String name) {
		// True when any of three specific characters appears in the name.
		if (name.contains("\u0430") || name.contains("\u043e") || name.contains("\u0438"))
			return true;
		return false;
	}

}
