/*
 * Builds one page of a ViewPager as a full-size ListView inside a LinearLayout, picking its
 * content by the page index passed to newInstance. Each page's rows come from the pager's
 * ViwerFragmentAdapter. Page 1 may instead reuse the adapter and footer that PodcastFinder keeps
 * in static fields, so search results outlive the page being rebuilt. A row click opens
 * ActivityEpisods with the podcast's data and finishes the host. A long click opens MainActivity's
 * remove dialog, with a flag that depends on the page.
 */
package org.talvitec.upods;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The Class PageViverFragment - Return fragment for viewPager(use in listing
 * podcasts list).
 */
public final class PageViverFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {	
	
	/** Static data tag name */
	private static final String KEY_CONTENT = "TestFragment:Content";

	/** fragment position. */
	private int position;	

	/**
	 * Instantiates a new page viver fragment.
	 */
	public PageViverFragment() {}
	
	/** The m content. */
	private String mContent = "???";
	
	/**
	 * Factory method - Create new instance of PageViverFragment.
	 *
	 * @param position 
	 * @return the page viver fragment
	 */
	public static PageViverFragment newInstance(int position) {
		PageViverFragment fragment = new PageViverFragment();
		// Pass all necessary data to fragment by bundle.
		Bundle args = new Bundle();
		// The index travels in the arguments bundle, not a field, so onCreate can read it again
		// when the fragment is re-created.
		args.putInt("position", position);
		fragment.setArguments(args);

		fragment.setRetainInstance(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fragment falls back to page 1.
		position = (getArguments() != null) ? getArguments().getInt("position") : 1;
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//create listView and set setup params for possible return item.
		ListView lv = new ListView(getActivity());		
		lv.setBackgroundColor(Color.WHITE);
		Drawable myDivider = getActivity().getResources().getDrawable(R.drawable.devider);
		lv.setDivider(myDivider);
		lv.setDividerHeight(1);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(params);
		
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// The host layout must contain R.id.pager, and its adapter must be a ViwerFragmentAdapter,
		// or the cast or the getAdapter call fails.
		ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
		//get data for viewFragment adapter.
		ArrayList<PodcastItems> arrayFromAdapter =  ((ViwerFragmentAdapter)mPager.getAdapter()).getData(position);
		if(position == 1){
			PodcastListAdapter mAdapter = null;
			// A search that ran earlier left its adapter in PodcastFinder.lvAdapter; reusing it
			// keeps the results shown when this page is rebuilt.
			if(PodcastFinder.lvAdapter != null){
				mAdapter = PodcastFinder.lvAdapter;
			}else{
			    mAdapter = new PodcastListAdapter(getActivity(), R.layout.podcasts_listview_item_row, arrayFromAdapter,false); // false = not search
			}			
			// PodcastFinder.onPreExecute looks this list up by R.id.lv_main_podcasts, so a search
			// can only bind to page 1 while this id is set.
			lv.setId(R.id.lv_main_podcasts);			
			// The shared footer, a loader or a "no results" message, is shown only when the list
			// is empty; it is added before setAdapter.
			if((mAdapter.data.size() == 0) && PodcastFinder.footer != null){
				lv.addFooterView(PodcastFinder.footer);
			    lv.setFooterDividersEnabled(false);
		    }
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			//conteion = only added
			if((ViwerFragmentAdapter.currentCategory.equals(getResources().getString(R.string.category_added))) && ViwerFragmentAdapter.currentCategoryTranslate != null){				
				lv.removeFooterView(PodcastFinder.footer);
				lv.setFooterDividersEnabled(true);
				lv.setLongClickable(true);
			}else{
				lv.setLongClickable(false);
			}
		}
		// The favourites page shows a placeholder bitmap when empty and has no long-click
		// handling.
		if(position == 0){
			PodcastListAdapter mAdapter = new PodcastListAdapter(getActivity(), R.layout.podcasts_listview_item_row, arrayFromAdapter,false);  // false = not search						
			if(arrayFromAdapter.isEmpty()){					
				lv.setBackgroundResource(R.drawable.screen_favourites_bitmap);
		        }else{
			    lv.setBackgroundColor(Color.WHITE);
		        }
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
		}
		if(position == 2){
			PodcastListAdapter mAdapter = new PodcastListAdapter(getActivity(), R.layout.podcasts_listview_item_row, arrayFromAdapter,false); // false = not search			
			if(arrayFromAdapter.isEmpty()){					
				lv.setBackgroundResource(R.drawable.screen_downloaded_bitmap);
		        }else{
			    lv.setBackgroundColor(Color.WHITE);
		        }
			// The downloaded list gets its own id so it can be found apart from the main list.
			lv.setId(R.id.lv_downloaded);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
		}
		
		layout.setGravity(Gravity.CENTER);	
		layout.addView(lv);
		
		return layout;
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	/* (non-Javadoc)
	 *  Listening for it the podcast item (check whether this item and the corresponding thereto, a couple is not empty).
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// A click on the footer row is ignored, since that row is not a PodcastItems.
		if(!view.equals(PodcastFinder.footer)){			
			PodcastItems selectedPodcast = (PodcastItems) adapter.getItemAtPosition(position);
			//clear possible update flag
			if(selectedPodcast.isUpdated){
				//set transparent
				view.setBackgroundColor(Color.TRANSPARENT);
				// The flag is cleared in memory and in the database, so PodcastListAdapter stops
				// highlighting the row.
				selectedPodcast.isUpdated = false;
				MySingltone
				.getOpenDatabase()
				.execSQL(
						"UPDATE All_podcasts SET isUpdated = 'false' WHERE id="
								+ selectedPodcast.id);
			}
			Intent mainIntent = new Intent(getActivity(), ActivityEpisods.class);
			//convert byte to Bitmap
			PodcastItems.currentIcon = BitmapFactory.decodeByteArray(selectedPodcast.icon, 0, selectedPodcast.icon.length);
			//send data to the ActivityEpisods
			mainIntent.putExtra("podcatTitle", selectedPodcast.title);
			// Only search results carry a large cover link; others have "" and send no extra.
			if(!selectedPodcast.coverMp3Link.equals("")){
				mainIntent.putExtra("mp3Image", selectedPodcast.coverMp3Link);
			}
			mainIntent.putExtra("podcatLink", selectedPodcast.url);
			// A description holding the released label is the HTML date and author line built by
			// the search, so an empty description is sent instead.
			if(selectedPodcast.discription.contains(getResources().getString(R.string.released))){
				mainIntent.putExtra("podcatDiscription", "");
			}else{
			    mainIntent.putExtra("podcatDiscription", selectedPodcast.discription);
			}
			mainIntent.putExtra("podcastId",selectedPodcast.id);			
			mainIntent.putExtra("podcastExplict",selectedPodcast.isExplict);
			// For example, downloadCount 3 sends fromDownloaded true, while 0 sends false.
			if(selectedPodcast.downloadCount > 0){
				mainIntent.putExtra("fromDownloaded", true);	
			}else{
				mainIntent.putExtra("fromDownloaded", false);
			}
			// Records this page so the main screen can return to it later.
			MainActivity.startfragmentposition = this.position;
			getActivity().startActivity(mainIntent);
			// The host is finished, so going back from ActivityEpisods does not reach this screen.
			getActivity().finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The method's position parameter is the row index and hides the field, so this.position
		// names the page; page 2 passes false as the fourth argument.
		if(this.position == 2){
			MainActivity.showDialogRemove(position,getActivity(),false,false,MainActivity.downloadService);
		}else{
			MainActivity.showDialogRemove(position,getActivity(),false,true,MainActivity.downloadService);
		}
		
		// The long press is consumed, so no item click follows it.
		return true;
	}

}
