package org.talvitec.upods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The Class PodcastListAdapter.
 */
public class PodcastListAdapter extends ArrayAdapter<PodcastItems>  {

	/** The layout resource id. */
	int layoutResourceId;
	
	/** The context. */
	Context context;
	
	/** The data. */
	public ArrayList<PodcastItems> data;	
	
	/** The is search. */
	private boolean isSearch;
	
	//The size of the screen
	/** The display width. */
	public int displayWidth;
	
	/** Label RELEASED */
	private final String RELEASED;
	
	/** The SDK version. */
	final int version = Build.VERSION.SDK_INT;
	
	//set for desctiption max line
	/** The Constant MAX_LN. */
	private final int MAX_LN;
	
	/** The roboto light. */
	private Typeface robotoLight;
	
	/** The roboto medium. */
	private Typeface robotoMedium;
	
	/** The cover params. */
	//Layout gravity 
	private LinearLayout.LayoutParams coverParams;
	
	/**
	 * Instantiates a new podcast list adapter.
	 *
	 * @param context the context
	 * @param layoutResourceId the layout resource id
	 * @param data the data
	 * @param isSearch the is search
	 */
	@SuppressLint("NewApi")
	public PodcastListAdapter(Context context, int layoutResourceId,
			ArrayList<PodcastItems> data,boolean isSearch) {
		super(context, layoutResourceId, data);
		RELEASED = context.getResources().getString(R.string.released);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		//check of it search or adapter item
		this.isSearch = isSearch;		
		displayWidth = Utiles.getWidth(context);		
		//set for desctiption max line
		MAX_LN = 5;
		//set fonts
		robotoLight = MySingltone.getRobotoLight();
		robotoMedium = MySingltone.getRobotoMedium();
		//calculate sizes of cover podcast item
		coverParams = new LinearLayout.LayoutParams((int)Utiles.getMainScreenImageSize(context),(int)Utiles.getMainScreenImageSize(context));
		// One square LayoutParams instance is shared by every row's cover.
		coverParams.gravity = Gravity.CENTER_VERTICAL;
		
		float tempPadding = context.getResources().getDimension(R.dimen.padding_six);
		// The same padding_six value is used as top and bottom margin.
		coverParams.setMargins(0, (int)tempPadding, 0, (int)tempPadding);
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		PodcastItemHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new PodcastItemHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.imgPodcastIcon);
			holder.txtTitle = (TextView) row.findViewById(R.id.txtPodcastTitle);
			holder.txtDiscription = (TextView) row
					.findViewById(R.id.txtPodcastDiscription);
			// The holder is stored on the row so recycled rows skip the findViewById calls.
			row.setTag(holder);
			// Set only on inflation; recycled rows keep these params.
			holder.imgIcon.setLayoutParams(coverParams);
		} else {
			holder = (PodcastItemHolder) row.getTag();
		}
		PodcastItems podacastItem = data.get(position);
		//set lazy loader placeholder for items that are not from search
		if(!isSearch){
			// Only non-search rows show the placeholder while decoding, so a recycled search row
			// briefly keeps its old cover.
			holder.imgIcon.setImageResource(R.drawable.lazy_load);		
		}
		//lazy loader for make deooding of cover
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From API 11 a plain execute runs tasks one at a time, so the thread pool lets covers
			// decode in parallel.
			new ImageDecoder(holder.imgIcon, podacastItem.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new ImageDecoder(holder.imgIcon, podacastItem.icon).execute();
		}
		holder.txtTitle.setText(podacastItem.title);
		//discription
		if (podacastItem.discription.contains(RELEASED)) {
			holder.txtDiscription.setText(Html.fromHtml(podacastItem.discription));
		} else {
            //maybe description not exist
			if(podacastItem.discription.equals("")){
				// The empty description is replaced in the item itself, so the text persists after
				// this call.
				podacastItem.discription = context.getResources().getString(R.string.description_not_exist);
			}
			holder.txtDiscription.setText(podacastItem.discription);
		}
		//set background for updated podacsts
		if(podacastItem.isUpdated){
			// Updated podcasts are highlighted; other rows are reset to transparent, so recycled
			// rows do not keep the highlight.
			row.setBackgroundColor(context.getResources().getColor(R.color.lv_selected));
		}else{
			row.setBackgroundColor(Color.TRANSPARENT);
		}
		//seting line counting and custom font
		int titleMaxLn = Utiles.getTitleTextVewMaxLn(context, podacastItem.title);
		if(version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
		    holder.txtDiscription.setEllipsize(TextUtils.TruncateAt.END);
		}
		holder.txtTitle.setMaxLines(titleMaxLn);
		holder.txtTitle.setTypeface(robotoMedium);
		holder.txtTitle.setTextSize(Utiles.fontSizeSetter(context,14, 15));
		
		// The description's line count is derived from the title's line count and MAX_LN (5).
		holder.txtDiscription.setMaxLines(Utiles.maxLineSetter(context,titleMaxLn, MAX_LN));
		holder.txtDiscription.setTypeface(robotoLight);
		holder.txtDiscription.setTextSize(Utiles.fontSizeSetter(context,13, 14));	
		//now if it relase label
		if (podacastItem.discription.contains(RELEASED)) {
			// Rows with the released label are gray; others are reset, since rows are recycled.
			holder.txtDiscription.setTextColor(context.getResources().getColor(R.color.gray));
		} else {
			holder.txtDiscription.setTextColor(context.getResources().getColor(R.color.text_dark));
		}
		return row;
	}

	

	/**
	 * The Class PodcastItemHolder.
	 */
	static class PodcastItemHolder {
		
		/** The img icon. */
		ImageView imgIcon;
		
		/** The txt title. */
		TextView txtTitle;
		
		/** The txt discription. */
		TextView txtDiscription;
	}
}
