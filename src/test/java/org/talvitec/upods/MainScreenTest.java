/*
 * Covers the main screen: its ViewPager pages, the left settings menu and the right category menu,
 * search through the action bar's SearchView, and back-key handling. storePodcast and cover are
 * shared helpers that the other test classes also use to put podcast rows in the database before a
 * screen is launched.
 */
package org.talvitec.upods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

	/**
	 * Every stored row gets the tech.png cover, the science feed link and isExplict "false", and
	 * its summary is the title plus " summary". Returns the id from SQLiteDatabase.insert, which
	 * is -1 if the insert fails.
	 */
	static long storePodcast(String title, String category, String favourite, int downloads) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("summary", title + " summary");
		row.put("cover", cover("tech.png"));
		row.put("link", "http://localhost/feeds/science.xml");
		row.put("category", category);
		row.put("isFavourite", favourite);
		row.put("downl_number", downloads);
		row.put("isExplict", "false");
		return MySingltone.getOpenDatabase().insert("All_podcasts", null, row);
	}

	/** A cover as the search service's image hosts serve it. */
	static byte[] cover(String name) {
		try {
			return java.nio.file.Files.readAllBytes(new java.io.File(web, "covers/" + name).toPath());
		} catch (java.io.IOException e) {
			// The IOException is wrapped in an unchecked exception, so callers such as
			// storePodcast need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	private ListView mainList(MainActivity main) {
		return (ListView) main.findViewById(R.id.lv_main_podcasts);
	}

	private ListView menuList(MainActivity main, int frame) {
		// Both side menus hold their rows in an android.R.id.list, so the frame id decides which
		// menu is read.
		return (ListView) main.findViewById(frame).findViewById(android.R.id.list);
	}

	private void tapCategory(MainActivity main, int position) {
		shadowOf(main).clickMenuItem(R.id.item_open_categories);
		ListView categories = menuList(main, R.id.menu_frame_two);
		// The category menu must be open before one of its rows can be tapped.
		assertTrue(categories.isShown());
		categories.performItemClick(categories.getChildAt(position), position, position);
		idle();
	}

	/** Types the term into the action bar's SearchView and submits it. */
	private void search(MainActivity main, String term) throws Exception {
		// The widget is kept in MainActivity's searchView field and reached by reflection.
		Field field = MainActivity.class.getDeclaredField("searchView");
		field.setAccessible(true);
		((SearchView) field.get(main)).setQuery(term, true);
	}

	@Test
	public void pagesListFavouritesAndDownloadsAndTheMenusOpen() {
		storePodcast("Science Hour", "Science", "true", 0);
		storePodcast("Tech Weekly", "Technology", "false", 2);
		MainActivity main = launchMain();
		ViwerFragmentAdapter pages = (ViwerFragmentAdapter) ((android.support.v4.view.ViewPager) main
				.findViewById(R.id.pager)).getAdapter();
		// Page 0 lists favourites only, so the non-favourite Tech Weekly is left out and the size
		// is 1.
		assertEquals("Science Hour", pages.getData(0).get(0).title);
		assertEquals(1, pages.getData(0).size());
		// Page 2 lists podcasts with downloads, and Tech Weekly has downl_number 2.
		assertEquals("Tech Weekly", pages.getData(2).get(0).title);

		shadowOf(main).clickMenuItem(android.R.id.home);
		ListView settingsMenu = menuList(main, R.id.menu_frame);
		assertTrue(settingsMenu.isShown());
		// The settings menu has two entries: settings, and adding a feed.
		assertEquals(2, settingsMenu.getAdapter().getCount());
		// The menu key toggles the settings menu: the first press closes it and the second opens
		// it again.
		main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		assertFalse(settingsMenu.isShown());
		main.onKeyUp(KeyEvent.KEYCODE_MENU, null);
		assertTrue(settingsMenu.isShown());
	}

	@Test
	public void startShowsTheCatalogueAndACategoryTapListsItsPodcasts() {
		MainActivity main = launchMain();
		ListView list = mainList(main);
		// With nothing stored, the start category lists the catalogue's two podcasts.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Morning Coffee", ((PodcastItems) list.getItemAtPosition(0)).title);
		assertEquals("Story Time", ((PodcastItems) list.getItemAtPosition(1)).title);
		ListView categories = menuList(main, R.id.menu_frame_two);
		assertEquals(11, categories.getAdapter().getCount());
		// Row 5 of the eleven categories is Science, the position that tapCategory uses below.
		View science = categories.getAdapter().getView(5, null, categories);
		assertEquals("Science", ((TextView) science.findViewById(R.id.row_title)).getText());

		tapCategory(main, 5);
		// Choosing a category closes the menu and refills the list, so the list is looked up
		// again.
		assertFalse(categories.isShown());
		list = mainList(main);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Star Gazing", ((PodcastItems) list.getItemAtPosition(0)).title);
		assertEquals("Science", ViwerFragmentAdapter.currentCategory);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityEpisods episods = launch(ActivityEpisods.class, shadowOf(main).getNextStartedActivity());
		// The Star Gazing feed has one episode, which can be read once myAdapter is set.
		waitFor(() -> ActivityEpisods.myAdapter != null);
		ListView episodes = (ListView) episods.findViewById(R.id.lvEpisods);
		assertEquals(1, episodes.getAdapter().getCount());
		assertEquals("Star Gazing, part 1", ((Episod) episodes.getAdapter().getItem(0)).title);
	}

	@Test
	public void searchShowsMatchingFeedsOfTheSearchService() throws Exception {
		MainActivity main = launchMain();
		search(main, "lab radio");
		// The results are complete once the adapter has rows and the list no longer carries a
		// footer.
		waitFor(() -> PodcastFinder.lvAdapter.getCount() > 0 && mainList(main).getFooterViewsCount() == 0);
		ListView list = mainList(main);
		assertEquals(1, PodcastFinder.lvAdapter.getCount());
		PodcastItems found = (PodcastItems) list.getItemAtPosition(0);
		assertEquals("Science Hour", found.title);
		assertEquals("http://localhost/feeds/science.xml", found.url);
		// The description carries the release date and the "Lab Radio" text returned with the
		// result.
		assertTrue(found.discription.contains("2026-08-03"));
		assertTrue(found.discription.contains("Lab Radio"));
		assertTrue(found.icon.length > 0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Science Hour", ((TextView) row.findViewById(R.id.txtPodcastTitle)).getText().toString());

		// A term with an ampersand must still find its single match.
		search(main, "r&b");
		waitFor(() -> PodcastFinder.lvAdapter.getCount() > 0 && mainList(main).getFooterViewsCount() == 0);
		assertEquals(1, PodcastFinder.lvAdapter.getCount());
		assertEquals("Studio Sessions", ((PodcastItems) mainList(main).getItemAtPosition(0)).title);
	}

	@Test
	public void searchWithNoMatchShowsNothingFound() throws Exception {
		MainActivity main = launchMain();
		search(main, "gardening");
		// When nothing matches, the finder's static footer holds the tvNoResults text.
		waitFor(() -> PodcastFinder.footer != null && PodcastFinder.footer.findViewById(R.id.tvNoResults) != null);
		assertEquals("Nothing found",
				((TextView) PodcastFinder.footer.findViewById(R.id.tvNoResults)).getText().toString());
		// In this case exactly one footer stays on the list, and the adapter is empty.
		assertEquals(1, mainList(main).getFooterViewsCount());
		assertEquals(0, PodcastFinder.lvAdapter.getCount());
	}

	@Test
	public void backReturnsToStartCategoryThenTwoPressesLeave() {
		MainActivity main = launchMain();
		tapCategory(main, 5);
		// From any category other than the start one, back returns to "Popular" instead of
		// leaving.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Popular", ViwerFragmentAdapter.currentCategory);
		assertFalse(main.isFinishing());

		// At the start category the first back only shows the backPressed toast, and the next one
		// finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.backPressed), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
