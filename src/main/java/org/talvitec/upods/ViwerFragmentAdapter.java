/*
 * Backs a three-page pager of podcast lists read from the All_podcasts table: page 0 holds
 * favourites, page 1 the podcasts of the current category and page 2 downloaded ones. Each getItem
 * call reruns that page's query, refills the matching list and returns a new page fragment for the
 * position, which can then read the list through getData. setData lets callers replace a list
 * directly, and setCount changes how many pages the pager reports. The category fields and page
 * titles are static, so every instance of the adapter shares them.
 */
package org.talvitec.upods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

class ViwerFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Static, so a category picked earlier outlives this adapter; the constructor only fills it
     * when it is still null.
     */
    public static String currentCategory = null;
    public static String currentCategoryTranslate = null;
    /**
     * Page titles indexed by position, rebuilt by each constructor call; their length gives the
     * starting page count.
     */
    protected static String[] CONTENT;
    private int mCount;
    private ArrayList<PodcastItems> podcastsPopularItems = new ArrayList<>();
    private ArrayList<PodcastItems> podcastsFavouriteItems = new ArrayList<>();
    private ArrayList<PodcastItems> podcastsDownloadedItems = new ArrayList<>();
    private SQLiteDatabase myDataBase;
    private Context mContext;
    private byte[] blobs;


    public ViwerFragmentAdapter(FragmentManager fm, Context mContext) {
        super(fm);
        myDataBase = MySingltone.getOpenDatabase();
        if (currentCategory == null) {
            currentCategory = MySingltone.getStartCategory();
        }
        CONTENT = new String[]{
                mContext.getResources().getString(R.string.favourites),
                mContext.getResources().getString(R.string.app_name),
                mContext.getResources().getString(R.string.downloaded)};
        mCount = CONTENT.length;
        this.mContext = mContext;

    }

    /**
     * Maps a page number to its list; any number other than 0, 1 or 2 yields null.
     */
    public ArrayList<PodcastItems> getData(int fragmentNumber) {
        return fragmentNumber == 2 ? podcastsDownloadedItems :
                fragmentNumber == 0 ? podcastsFavouriteItems :
                        fragmentNumber == 1 ? podcastsPopularItems : null;
    }

    /**
     * Drops all three list references, so getData returns null for every page afterwards.
     */
    public void nuller() {
        podcastsDownloadedItems = null;
        podcastsFavouriteItems = null;
        podcastsPopularItems = null;
    }

    /**
     * Copies data into the existing list instead of keeping the caller's list, so references
     * already handed out by getData see the new rows; numbers other than 0, 1 or 2 change nothing.
     */
    public void setData(ArrayList<PodcastItems> data, int fragmentNumber) {
        if (fragmentNumber == 2) {
            podcastsDownloadedItems.clear();
            podcastsDownloadedItems.addAll(data);
        }
        if (fragmentNumber == 0) {
            podcastsFavouriteItems.clear();
            podcastsFavouriteItems.addAll(data);
        }
        if (fragmentNumber == 1) {
            podcastsPopularItems.clear();
            podcastsPopularItems.addAll(data);
        }
    }

    @Override
    public Fragment getItem(int position) {
        Cursor cursor = null;
        //favourites
        if (position == 0) {
            String query_toselect = "Select * from All_podcasts WHERE isFavourite = 'true'";
            cursor = myDataBase.rawQuery(query_toselect, null);
            podcastsFavouriteItems.clear();
        }

        if (position == 1) {
            //set actual category
            if (currentCategory == null) {
                // Falls back to the category_to_start string when the category is still unset, for
                // instance when getStartCategory gave null.
                currentCategory = mContext.getResources().getString(R.string.category_to_start);
            }
            //get the data
            String query_toselect = "Select * from All_podcasts Where category=?";
            // The category is passed as a bound argument rather than joined into the SQL text.
            cursor = myDataBase.rawQuery(query_toselect, new String[]{currentCategory});
            podcastsPopularItems.clear();
        }

        //downloaded
        if (position == 2) {
            String query_toselect = "Select * from All_podcasts WHERE downl_number>0";
            cursor = myDataBase.rawQuery(query_toselect, null);
            podcastsDownloadedItems.clear();
        }

        blobs = null;
        // Pages past 2 run no query and stay empty.
        if (cursor != null && cursor.moveToFirst()) {
            while (cursor.isAfterLast() == false) {
                // The cover image is read as raw bytes for each row.
                blobs = cursor.getBlob(cursor.getColumnIndex("cover"));

                //popular podcasts
                if (position == 1) {
                    // Category rows pass a fixed "false" as the last argument, where favourites
                    // pass the stored isUpdated value.
                    podcastsPopularItems.add(new PodcastItems(blobs, cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("summary")),
                            cursor.getString(cursor.getColumnIndex("link")),
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("isExplict")),
                            "false"));
                }

                //favourite
                if (position == 0) {
                    podcastsFavouriteItems.add(new PodcastItems(blobs, cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("summary")),
                            cursor.getString(cursor.getColumnIndex("link")),
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getString(cursor.getColumnIndex("isExplict")),
                            cursor.getString(cursor.getColumnIndex("isUpdated"))));
                }

                //downloaded
                if (position == 2) {
                    // Downloaded rows use a different constructor that also takes the stored
                    // downl_number count.
                    podcastsDownloadedItems.add(new PodcastItems(blobs, cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("summary")),
                            cursor.getString(cursor.getColumnIndex("link")),
                            cursor.getInt(cursor.getColumnIndex("id")),
                            cursor.getInt(cursor.getColumnIndex("downl_number")),
                            cursor.getString(cursor.getColumnIndex("isExplict"))));
                }

                blobs = null;
                cursor.moveToNext();
            }
        }
        // Closed once every row has been copied into PodcastItems objects, so the lists no longer
        // depend on the cursor.
        if (cursor != null)
            cursor.close();
        return PageViverFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo keeps the index in range when setCount raises the count above three; for
        // example, page 4 gets 4 % 3 = 1, the category title.
        return CONTENT[position % CONTENT.length];
    }

    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored; a valid one also tells the pager to refresh through
        // notifyDataSetChanged.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }


}
