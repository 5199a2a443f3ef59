/*
 * Checks the first-run path. A MainActivity launched on a first run starts HelpActivity and
 * finishes; the help pager shows five steps, and skipping starts MainActivity and finishes the
 * help screen. Skipping also stores firstRun as false, so once setSettings reloads the settings,
 * the next MainActivity stays open and starts nothing.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;

public class HelpTest extends AppTestBase {

	@Test
	public void firstStartShowsHelpThenSkipOpensMainAndNextStartSkipsHelp() {
		MainActivity main = launch(MainActivity.class, null);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(main.isFinishing());

		HelpActivity helpActivity = launch(HelpActivity.class, help);
		PagerAdapter pages = ((ViewPager) helpActivity.findViewById(R.id.pager)).getAdapter();
		assertEquals(5, pages.getCount());
		// Each page title is its position plus one, over the page count.
		assertEquals("1 / 5", pages.getPageTitle(0));
		assertEquals("Find podcasts", ((TextView) helpActivity.findViewById(R.id.tvHelpTitle)).getText());
		assertEquals(app.getString(R.string.discription_step1),
				((TextView) helpActivity.findViewById(R.id.tvHelpDescription)).getText().toString());

		shadowOf(helpActivity).clickMenuItem(R.id.item_skeep);
		assertEquals(MainActivity.class.getName(),
				shadowOf(helpActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(helpActivity.isFinishing());

		((MySingltone) app).setSettings();
		assertFalse(MySingltone.getAllSettings().firstRun);
		MainActivity next = launch(MainActivity.class, null);
		assertFalse(next.isFinishing());
		assertEquals(null, shadowOf(next).getNextStartedActivity());
	}
}
