/*
 * Fills a list fragment with two fixed rows, each built from the row layout with an icon and a
 * string chosen by the row's position. A tap first toggles the sliding menu given to
 * myConstructor, then opens ActivitySettings or shows AddFeedDialog. On OK, the dialog finds this
 * fragment in the activity's menu_frame, cancels any unfinished PodcastFinder and removes its
 * footer from the main list, then runs FeedAdder on the thread pool behind a progress dialog.
 * myConstructor must run before a row is tapped, since the tap uses menu.
 */
package org.talvitec.upods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Left-hand sliding menu: the settings screen and adding a podcast by its feed address. Using an
 * entry closes the menu.
 */
public class MenuSettingsCreater extends SherlockListFragment {

	/**
	 * Row positions. They are also the adapter's items and the indexes into titles and icons.
	 */
	private static final int SETTINGS = 0;
	private static final int ADD_FEED = 1;
	private SlidingMenu menu;
	private PodcastFinder podcastFinder;

	public void myConstructor(SlidingMenu menu) {
		this.menu = menu;
	}

	/** The search that the main list may still be filling; it is cancelled before a feed is added. */
	public void setPodcastFinder(PodcastFinder podcastFinder) {
		this.podcastFinder = podcastFinder;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final int[] titles = { R.string.settings, R.string.add_feed };
		final int[] icons = { R.drawable.ic_menu_settings, R.drawable.ic_menu_add };
		// Resource 0 is passed as the layout because getView inflates R.layout.row itself; the
		// Integer array only sets the row count to two.
		setListAdapter(new ArrayAdapter<Integer>(getActivity(), 0, new Integer[] { SETTINGS, ADD_FEED }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row view is reused, and only its icon and text are set again.
				if (convertView == null)
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
				((ImageView) convertView.findViewById(R.id.row_icon)).setImageResource(icons[position]);
				((TextView) convertView.findViewById(R.id.row_title)).setText(titles[position]);
				return convertView;
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menu.toggle();
				if (position == SETTINGS) {
					startActivity(new Intent(getActivity(), ActivitySettings.class));
				} else {
					new AddFeedDialog().show(getFragmentManager(), "dialogAddFeed");
				}
			}
		});
	}

	private void cancelSearch() {
		// Only a search that has not finished is cancelled, and cancel(true) may interrupt its
		// thread. Its footer is then removed from the main list by hand, and footer dividers are
		// turned back on.
		if (podcastFinder != null && podcastFinder.getStatus() != AsyncTask.Status.FINISHED) {
			podcastFinder.cancel(true);
			ListView lvMainPodcasts = (ListView) getActivity().findViewById(R.id.lv_main_podcasts);
			lvMainPodcasts.removeFooterView(PodcastFinder.footer);
			lvMainPodcasts.setFooterDividersEnabled(true);
		}
	}

	/** Takes a feed address; OK runs FeedAdder behind a progress dialog. */
	public static class AddFeedDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final EditText etAddress = new EditText(getActivity());
			etAddress.setHint(R.string.feed_address);
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.add_feed).setView(etAddress)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The address is trimmed, so surrounding spaces never reach FeedAdder;
							// an empty field passes an empty string.
							addFeed(etAddress.getText().toString().trim());
						}
					}).setNegativeButton(R.string.cancel, null).create();
		}

		private void addFeed(String address) {
			FragmentActivity activity = getActivity();
			((MenuSettingsCreater) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame))
					.cancelSearch();
			ProgressDialog progress = ProgressDialog.show(activity, "",
					getResources().getString(R.string.please_wait));
			// The address, the activity, the progress dialog and this dialog fragment are all
			// handed to FeedAdder.
			FeedAdder feedAdder = new FeedAdder();
			feedAdder.myConstructor(address, activity, progress, this);
			// executeOnExecutor uses the shared thread pool instead of AsyncTask's serial default,
			// so this task does not queue behind other AsyncTasks.
			feedAdder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
