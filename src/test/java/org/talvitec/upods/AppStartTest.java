/*
 * Checks a fresh start: the database is open with "Popular" as the start category, and
 * MainActivity's pager has three titled pages with the middle one, index 1, shown. It then raises
 * the adapter's count to 4 and checks that, after the looper runs, the pager can move to the new
 * last page.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

	@Test
	public void startOpensDatabaseAndShowsThreePages() {
		assertTrue(MySingltone.getOpenDatabase().isOpen());
		assertEquals("Popular", MySingltone.getStartCategory());

		MainActivity main = launchMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Favourites", pager.getAdapter().getPageTitle(0));
		assertEquals("Podcasts", pager.getAdapter().getPageTitle(1));
		assertEquals("Downloaded", pager.getAdapter().getPageTitle(2));
		assertEquals(1, pager.getCurrentItem());

		((ViwerFragmentAdapter) pager.getAdapter()).setCount(4);
		pager.setCurrentItem(3);
		idle();
		assertEquals(3, pager.getCurrentItem());
	}
}
