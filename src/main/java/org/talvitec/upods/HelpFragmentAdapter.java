/*
 * Supplies five pages to a pager, each a HelpFragment made for its index. Each page title is
 * formatted from the help_page string with the one-based page number and the total.
 */
package org.talvitec.upods;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The five help pages, with titles such as "1 / 5" for the TitlePageIndicator.
 */
public class HelpFragmentAdapter extends FragmentPagerAdapter {

	private static final int PAGES = 5;
	private Context mContext;

	public HelpFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		return HelpFragment.newInstance(position);
	}

	@Override
	public int getCount() {
		return PAGES;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Example: position 0 gives the format arguments 1 and 5, and position 4 gives 5 and 5.
		return mContext.getResources().getString(R.string.help_page, position + 1, PAGES);
	}
}
