/*
 * Builds the right-side categories menu and makes a tapped category fill the main podcast list.
 * When the host activity is created, it reads the Category table and pairs each row, by position,
 * with the string resource numbered the same way. Each string gives a label and an icon for the
 * row. A tap closes the sliding menu, which must be assigned to the public menu field before any
 * click. It then stores the chosen category in ViwerFragmentAdapter's static fields and loads that
 * category's podcasts from All_podcasts into pager page 1. Finally it switches the pager to that
 * page.
 */
package org.talvitec.upods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class MenuCategoriesCreater extends SherlockListFragment {

	// The main menu
	public SlidingMenu menu;
	private SQLiteDatabase myDataBase;
	/**
	 * Database category titles, in the same order as the adapter rows, so a click position indexes
	 * this list directly.
	 */
	private ArrayList<String> allCategories;
	/**
	 * Labels shown for each row, kept index-aligned with allCategories.
	 */
	private ArrayList<String> allCategoriesTranslate;
	private byte[] cover;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		allCategories = new ArrayList<String>();
		allCategoriesTranslate = new ArrayList<String>();
		myDataBase = MySingltone.getOpenDatabase();
		Cursor cur = myDataBase.rawQuery("Select * from Category", null);

		MenuAdapter adapter = new MenuAdapter(getActivity());
		/** Add categories names into the adapter from the database. */
		if (cur.moveToFirst()) {
			// i builds resource names category1, category2 and so on. The loop stops at the end of
			// the cursor or when i reaches 12, so at most 11 rows appear. A table with 15 rows
			// gives 11 items; one with 5 rows gives 5.
			int i = 1;
			while (cur.isAfterLast() == false && i != 12) {
				String tempCategory = getActivity().getResources().getString(
						getResources().getIdentifier("category"+String.valueOf(i), "string",
								"org.talvitec.upods"));
				// Each resource reads as "label|iconName". The part after '|' names a drawable,
				// and the part before it is the label. Without a '|', indexOf returns -1 and the
				// substring on the next line throws.
				String iconName = tempCategory
						.substring(tempCategory.indexOf("|") + 1);
				tempCategory = tempCategory.substring(0,
						tempCategory.indexOf("|"));
				adapter.add(new MenuItem(tempCategory, getResources()
                        .getIdentifier(iconName, "drawable", "org.talvitec.upods")));
				// Pairing is purely by position, so the table's row order must match the resource
				// numbering.
				allCategories.add(cur.getString(cur.getColumnIndex("title")));
				allCategoriesTranslate.add(tempCategory);
				cur.moveToNext();
				i++;
			}
		}
		cur.close();
		setListAdapter(adapter);
		/**
		 * If pressing the item(Category row) in the categories menu: - Toggle
		 * menu - Select the current category - Show its podcasts in the main list
		 */
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                menu.toggle();
                // cover only carries the blob of the row being read; it is reset so nothing
                // carries over between clicks.
                cover = null;

                // Clearing the last search marks the list as showing a category rather than search
                // results.
                MainActivity.lastSearch = null;
                ViwerFragmentAdapter.currentCategory = allCategories.get(position);
                ViwerFragmentAdapter.currentCategoryTranslate = allCategoriesTranslate.get(position);

                // The category goes in as a bound argument, so its text is never spliced into the
                // SQL.
                Cursor cursor = myDataBase.rawQuery("Select * from All_podcasts Where " + "Category=?",
                        new String[] { ViwerFragmentAdapter.currentCategory });

                ArrayList<PodcastItems> tempItems = new ArrayList<PodcastItems>();
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        cover = cursor.getBlob(cursor.getColumnIndex("cover"));
                        tempItems.add(new PodcastItems(cover, cursor.getString(cursor.getColumnIndex("title")), cursor
                                .getString(cursor.getColumnIndex("summary")), cursor.getString(cursor
                                .getColumnIndex("link")), cursor.getInt(cursor.getColumnIndex("id")), cursor
                                .getString(cursor.getColumnIndex("isExplict")), ("false")));
                        cursor.moveToNext();
                    }
                }

                // The pager is looked up in the host activity; page 1 is the main podcast list
                // that gets refilled.
                ViewPager mPager = ((ViewPager) getActivity().findViewById(R.id.pager));
                ((ViwerFragmentAdapter) mPager.getAdapter()).setData(tempItems,1);
                tempItems.clear();
                PodcastFinder.lvAdapter = null;

                ListView lvMainPodcasts = (ListView) getActivity().findViewById(R.id.lv_main_podcasts);
                PodcastListAdapter lvAdapter = new PodcastListAdapter(getActivity(), R.layout.podcasts_listview_item_row, ((ViwerFragmentAdapter) mPager.getAdapter()).getData(1), false);

                lvMainPodcasts.setId(R.id.lv_main_podcasts);
                lvMainPodcasts.setAdapter(lvAdapter);

                // Long clicks, which the rest of the program may use for removal, are enabled only
                // for the category matching category_added.
                if(ViwerFragmentAdapter.currentCategory.equals(getResources().getString(R.string.category_added))){
                    lvMainPodcasts.setLongClickable(true);
                }
                else{
                    lvMainPodcasts.setLongClickable(false);
                }
                mPager.setCurrentItem(1);

                cursor.close();
            }
        });
	}

	/*
	 * Row Model Class representing a category row.
	 */
	private class MenuItem {
		public String tag;
		public int iconRes;

		public MenuItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}

	/*
	 * Custom menu adapter.
	 */
	public class MenuAdapter extends ArrayAdapter<MenuItem> {

		public MenuAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the list offers no view to reuse; a reused view just
			// gets a new icon and title.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row, null);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView
					.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			return convertView;
		}

	}

	@Override
	public void onDestroy() {
		try {
			finalize();
		} catch (Throwable e) {
		    e.printStackTrace();
		} 
		super.onDestroy();
	}
}
