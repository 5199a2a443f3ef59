/*
 * Backs the episode list: each row shows an episode's title, date, duration, cover and one button
 * whose text doubles as its state (DOWNLOAD, WAITING, a percentage, or PLAY). The button's view id
 * is set to its list position, so progressUpdate can find it with Activity.findViewById. onClick
 * branches on that text: it starts a DownloadService download, opens a player or viewer for the
 * file, stops a running download, or cancels a queued one. setDatabase must be called before a
 * PLAY click or a keep-count check can read the database.
 */
package org.talvitec.upods;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class EpisodsListAdapter extends ArrayAdapter<Episod> implements
		View.OnClickListener {

	/**
	 * These field initializers run after the ArrayAdapter constructor, so getContext() is already
	 * set. onClick and getView compare button text against these strings, so they must match what
	 * DownloadService writes back through progressUpdate.
	 */
	private final String PLAY = getContext().getResources().getString(
			R.string.play);
	private final String DOWNLOAD = getContext().getResources().getString(
			R.string.download);
	private final String WAITING = getContext().getResources().getString(
			R.string.waiting);
	private final String RELEASED = getContext().getResources().getString(
			R.string.released);

	private Typeface robotoLight;
	private Typeface robotoMedium;
	/**
	 * Read from the activity's "fromDownloaded" extra; when true, progressUpdate ignores every
	 * update.
	 */
	private boolean isDownloaded;
	private DownloadService downloadService;
	private Context context;
	private int layoutResourceId;
	private ArrayList<Episod> data;
	private SQLiteDatabase myDataBase;

	public ArrayList<Episod> getData() {
		return data;
	}

	/**
	 * Appends to the list the superclass also holds rather than replacing it, and does not call
	 * notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setData(ArrayList<Episod> data) {
		this.data.addAll(data);
	}

	public void addEpisod(Episod e) {
		data.add(e);
	}

	/**
	 * Case-insensitive match on title; returns the first matching index, or -1 if none matches.
	 */
	public int getPosition(String title) {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).title.equalsIgnoreCase(title))
				return i;
		}
		return -1;
	}

	public EpisodsListAdapter(Context context, int layoutResourceId,
			ArrayList<Episod> data, DownloadService downloadService) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.downloadService = downloadService;
		robotoLight = MySingltone.getRobotoLight();
		robotoMedium = MySingltone.getRobotoMedium();

		// If the intent has no extras, getExtras() returns null, the exception is caught, and
		// isDownloaded stays false.
		try {
			isDownloaded = ((Activity) this.context).getIntent().getExtras()
					.getBoolean("fromDownloaded");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setDatabase(SQLiteDatabase myDataBase) {
		this.myDataBase = myDataBase;
	}

	/**
	 * Stores the text in the Episod so getView redraws it after row recycling, then also updates
	 * the live button. For example, progressUpdate("45%", 3) sets episode 3's text and the button
	 * with id 3.
	 */
	public void progressUpdate(String strToChage, int position) {
		if (!isDownloaded) {
			Episod currentEposd = data.get(position);
			currentEposd.btnDownloadText = strToChage;
			// download buttons use their list position as view id
			Button b = (Button) ((Activity) context).findViewById(position);
			try {
				if (b != null) {
					if (strToChage.equals(PLAY))
						b.setBackgroundResource(R.drawable.button_download_black_style);
					b.setText(strToChage);
					// Only getView resets the background to the normal style, so returning to
					// DOWNLOAD forces a full redraw.
					if (strToChage.equals(DOWNLOAD))
						notifyDataSetChanged();
				}
			} catch (NullPointerException e) {
			}
			;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		PodcastItemHolder holder = null;
		Episod episodItem = data.get(position);
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new PodcastItemHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgEpisodIcon);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtEpisodTitle);
			holder.txtDuration = (TextView) row
					.findViewById(R.id.tvEpisodDuration);
			holder.txtUpdateLength = (TextView) row
					.findViewById(R.id.tvUpdateLength);
			row.setTag(holder);
			holder.btnDownload = (Button) row.findViewById(R.id.btnDownload);
			// The id is set at inflation and again below, because a recycled row can move to a
			// different position.
			holder.btnDownload.setId(position);
			holder.btnDownload.setOnClickListener(this);
		} else {
			holder = (PodcastItemHolder) row.getTag();
		}
		holder.txtTitle.setTypeface(robotoMedium);
		holder.txtTitle.setTextSize(Utiles.fontSizeSetter(context, 14f, 15f));
		holder.txtTitle.setText(episodItem.title);
		holder.txtUpdateLength.setText(episodItem.lengthDate);
		holder.txtUpdateLength.setTypeface(robotoLight);
		holder.txtUpdateLength.setTextSize(Utiles.fontSizeSetter(context, 13f,
				14f));
		holder.txtDuration
				.setTextSize(Utiles.fontSizeSetter(context, 12f, 12.5f));
		holder.txtDuration.setText(episodItem.duration);
		holder.imgIcon.setImageBitmap(episodItem.cover);
		holder.btnDownload.setId(position);
		holder.btnDownload.setText(episodItem.btnDownloadText);
		// Only PLAY gets the dark background; every other state uses the default download style.
		if (episodItem.btnDownloadText.equals(PLAY))
			holder.btnDownload
					.setBackgroundResource(R.drawable.button_download_black_style);
		else
			holder.btnDownload
					.setBackgroundResource(R.drawable.button_download_style);
		return row;
	}

	static class PodcastItemHolder {
		TextView txtTitle;
		TextView txtDiscription;
		TextView txtUpdateLength;
		TextView txtDuration;
		ImageView imgIcon;
		Button btnDownload;
	}

	@Override
	public void onClick(View v) {
		// The button sits two levels below the row, so the grandparent holds the title view. The
		// episode is found by exact title match; position stays 0 if nothing matches.
		View parent = (View) v.getParent().getParent();
		TextView tvEpisodName = (TextView) parent
				.findViewById(R.id.txtEpisodTitle);
		String episodTitle = tvEpisodName.getText().toString();

		int position = 0;
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).title.equals(episodTitle)) {
				position = i;
				break;
			}
		}

		if (((Button) v).getText().toString().equals(DOWNLOAD)) {
			// With the Wi-Fi-only setting on and Wi-Fi not connected, a toast is shown and nothing
			// is queued.
			if (MySingltone.getAllSettings().wifiOnly) {
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mWifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (!mWifi.isConnected()) {
					Toast.makeText(
							context,
							context.getResources().getString(R.string.wifi_only),
							Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}

			TextView tvPodcastName = (TextView) ((Activity) context)
					.findViewById(R.id.tvPodcastTitleInEpisods);
			String podcastName = tvPodcastName.getText().toString();
			// A failed keep-count check (for example, no row for the podcast) is only logged, and
			// the download still proceeds.
			try {
				countChecker(podcastName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (int i = 0; i < data.size(); i++) {
				if (data.get(i).title.equals(episodTitle)) {
					if (downloadService != null) {

						// The row shows WAITING before the service is asked, so a second tap lands
						// in the WAITING branch below.
						progressUpdate(WAITING, position);

						Activity curActivity = (Activity) getContext();
						Intent curIntent = curActivity.getIntent();
						Bundle bundleToSend = curIntent.getExtras();
						// replace a "released" placeholder with the description shown on screen
						if (bundleToSend.getString("podcatDiscription")
								.contains(RELEASED)) {
							TextView tvPodcastDiscription = (TextView) ((Activity) context)
									.findViewById(R.id.tvDiscriptionInEpisods);
							bundleToSend.remove("podcatDiscription");
							bundleToSend.putString("podcatDiscription",
									tvPodcastDiscription.getText().toString());
						}

						downloadService.startDownload(data.get(i),
								podcastName, position, bundleToSend);
					}

					// Returns after the first title match, even when there is no service to start.
					return;
				}
			}

		}

		if (((Button) v).getText().toString().equals(PLAY)) {
			// Takes the path from the first Downloaded row whose title equals the sanitized
			// episode title.
			Cursor cursor = myDataBase
					.rawQuery("Select * FROM Downloaded where title=?",
							new String[] { Utiles.nameChecker(episodTitle) });
			cursor.moveToFirst();
			String path = cursor.getString(cursor.getColumnIndex("path"));
			cursor.close();
			String fullFilePath = Utiles.getFullFilePath(path,
					Utiles.nameChecker(episodTitle));

			// Audio goes to ActivityPlayer with the stored path, and the current activity is
			// finished. The bundle of current extras is passed along.
			if (Utiles.isAudeo(path)
					&& Utiles.containsAudeoFormat(fullFilePath)) {
				Intent mainIntent = new Intent(context, ActivityPlayer.class);
				mainIntent.putExtra("path", path);
				mainIntent.putExtra("episodTitle", episodTitle);

				Activity curActivity = (Activity) getContext();
				Intent curIntent = curActivity.getIntent();
				Bundle bundleToSend = curIntent.getExtras();

				mainIntent.putExtra("bundle", bundleToSend);
				context.startActivity(mainIntent);
				((Activity) context).finish();
				return;
			} else if (fullFilePath.contains(".pdf")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					File file = new File(Utiles.getFullFilePath(path,
							Utiles.nameChecker(episodTitle)));
					Uri pathPdf = Uri.fromFile(file);
					intent.setDataAndType(pathPdf, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((Activity) context).startActivity(intent);
					return;

				} catch (Exception e) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.dont_have_pdf), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}

			else if (MySingltone.videoFormats.contains(Utiles
					.getFileExtention(fullFilePath))) {
				MySingltone.setVideoFlag(true);
				Intent mainIntent = new Intent(context,
						ActivityVideoPlayer.class);
				mainIntent.putExtra("path", fullFilePath);
				mainIntent.putExtra("episodTitle", episodTitle);

				Activity curActivity = (Activity) getContext();
				Intent curIntent = curActivity.getIntent();
				Bundle bundleToSend = curIntent.getExtras();

				mainIntent.putExtra("bundle", bundleToSend);
				context.startActivity(mainIntent);
				((Activity) context).finish();
				return;
			}

			File fileToCheck = new File(fullFilePath);

			// Reached only when no branch matched; it warns only if the file is missing.
			if (!fileToCheck.exists()) {
				Toast.makeText(context,
						context.getResources().getString(R.string.no_in_db),
						Toast.LENGTH_SHORT).show();
			}
		}

		// Parses the percentage: "45%" gives 45, which stops the download. Values of 0, or 90 and
		// above, are ignored.
		if (((Button) v).getText().toString().contains("%")) {
			String procents = ((Button) v).getText().toString();
			procents = procents.replace("%", "");
			int procent = Integer.valueOf(procents);
			if (procent < 90 && procent > 0) {
				downloadService.stopDownloading();
				return;
			}
		} else if (((Button) v).getText().toString().equals(WAITING)) {
			progressUpdate(DOWNLOAD, position);
			if (downloadService != null) {
				progressUpdate(DOWNLOAD, position);
				downloadService.cancaleWait(position);
			}
			return;
		}

	}

	/**
	 * Warns when a podcast already has more downloads than the maxEpisods setting. A limit of 0
	 * disables the check, and the warning also depends on showKeepWarning. For example, with max
	 * 5, a count of 6 shows DialogWarning and 5 does not. With no matching row, getInt on the
	 * empty cursor throws, which the caller catches.
	 */
	public void countChecker(String originalPodcastTitle) {
		if (MySingltone.getAllSettings().maxEpisods == 0)
			return;
		else if (MySingltone.getAllSettings().showKeepWarning) {
			Cursor cursor = myDataBase
					.rawQuery(
							"SELECT * FROM All_podcasts Where title=?",
							new String[] { originalPodcastTitle });

			cursor.moveToFirst();
			int downloadedCount = cursor.getInt(cursor
					.getColumnIndex("downl_number"));
			cursor.close();

			if (downloadedCount > MySingltone.getAllSettings().maxEpisods) {
				DialogFragment dialogWarming = new DialogWarning();
				dialogWarming.show(
						((FragmentActivity) context).getSupportFragmentManager(),
						"dialogNotes");
			}
		}
	}

}
