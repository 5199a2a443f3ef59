package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Class PlayListAdapter.
 */
public class PlayListAdapter extends ArrayAdapter<PlayListItem>{
	
	/** The layout resource id. */
	int layoutResourceId;	
	
	/** The activity. */
	FragmentActivity activity;
	
	/** The data. */
	public ArrayList<PlayListItem> data;
	
	/** The anim. */
	private Animation anim;
	
	/**
	 * Instantiates a new play list adapter.
	 *
	 * @param context the context
	 * @param layoutResourceId the layout resource id
	 * @param data the data
	 */
	@SuppressLint("NewApi")
	public PlayListAdapter(FragmentActivity context, int layoutResourceId, ArrayList<PlayListItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.activity = context;
		this.data = data;
		// One shared animation fades from 0 to 1 over 300 ms after a 20 ms offset, then reverses
		// and repeats forever.
		anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		anim.setStartOffset(20);		
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
	}
	
	/**
	 * Change item.
	 *
	 * @param position the position
	 * @param isOpen the is open
	 */
	public void changeItem(int position,boolean isOpen){
		// Only one item holds the animation at a time; a position outside the list, as when
		// streaming stopped for want of a connection, marks none.
		for (int i = 0; i < data.size(); i++) {
			data.get(i).anim = null;
		}
		if (position < data.size())
			data.get(position).anim = anim;
		// Without isOpen the list is not refreshed, and the change shows only on the next rebind.
		if(isOpen){
			notifyDataSetChanged();
		}
		
		
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		PodcastItemHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new PodcastItemHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.txtPlayListTitle);
			holder.txtAuthor = (TextView) row.findViewById(R.id.txtPlayListAuthor);
		} else {
			// A recycled row without a holder tag is inflated afresh.
			holder = (PodcastItemHolder) row.getTag();
			if(holder == null){
				LayoutInflater inflater = activity.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new PodcastItemHolder();
				holder.txtTitle = (TextView) row.findViewById(R.id.txtPlayListTitle);
				holder.txtAuthor = (TextView) row.findViewById(R.id.txtPlayListAuthor);
			}
		}
		PlayListItem podacastItems = data.get(position);
		holder.txtTitle.setText(podacastItems.title);
		holder.txtAuthor.setText(podacastItems.author);
		// A null anim clears any animation left on a recycled row.
		holder.txtTitle.setAnimation(podacastItems.anim);		
		return row;
	}

	/**
	 * The Class PodcastItemHolder.
	 */
	static class PodcastItemHolder {
		
		/** The txt author. */
		TextView txtAuthor;
		
		/** The txt title. */
		TextView txtTitle;
	}

}
