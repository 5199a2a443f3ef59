/*
 * Builds an alert from the Episod given to myConstructor, with its summary rendered as HTML. The
 * listen button starts ActivityPlayer in streaming mode. Just before the player starts, the static
 * episodsForStreaming is filled with a copy of the list now in ActivityEpisods.myAdapter, and it
 * stays set after this dialog and its activity are gone.
 */
package org.talvitec.upods;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows an episode's title and notes. Its listen button streams the episode: the list's episodes
 * are handed to ActivityPlayer through episodsForStreaming.
 */
public class DialogShowNotes extends DialogFragment {

	public static ArrayList<Episod> episodsForStreaming;
	private Episod episod;

	public void myConstructor(Episod episod) {
		this.episod = episod;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(episod.title)
				.setMessage(Html.fromHtml(episod.summary))
				.setPositiveButton(getResources().getString(R.string.listen),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stream();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), null).create();
	}

	private void stream() {
		Activity activity = getActivity();
		// With wifi-only streaming on and no Wi-Fi connection, a toast is shown and nothing is
		// started.
		if (MySingltone.getAllSettings().wifiOnlyStreaming) {
			ConnectivityManager connManager = (ConnectivityManager) activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
				Toast.makeText(activity, getResources().getString(R.string.wifi_only_streaming),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// This is a new list, so later changes to the adapter do not alter what was handed over.
		episodsForStreaming = new ArrayList<Episod>(ActivityEpisods.myAdapter.getData());
		// These are the episode screen's own launch extras. They supply the author and image, and
		// they are passed whole as "bundle", the same key ActivityVideoPlayer hands back to
		// ActivityEpisods.
		Bundle extras = activity.getIntent().getExtras();
		Intent playerIntent = new Intent(activity, ActivityPlayer.class);
		playerIntent.putExtra("isStreeming", true);
		playerIntent.putExtra("episodTitle", episod.title);
		playerIntent.putExtra("author", extras.getString("podcatTitle"));
		if (extras.getString("mp3Image") != null)
			playerIntent.putExtra("mp3Image", extras.getString("mp3Image"));
		playerIntent.putExtra("bundle", extras);
		activity.startActivity(playerIntent);
		// The episode screen finishes once the player has been started.
		activity.finish();
	}
}
