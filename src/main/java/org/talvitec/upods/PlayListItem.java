package org.talvitec.upods;

import android.view.animation.Animation;

/**
 * The Class PlayListItem.
 */
public class PlayListItem {
	
	/** The title. */
	public String title;
	
	/** The author. */
	public String author;
	
	/** The anim. */
	public Animation anim;
	
	/**
	 * Instantiates a new play list item.
	 *
	 * @param title the title
	 * @param author the author
	 */
	public PlayListItem(String title, String author){
		this.title = title;
		this.author = author;	
		// No animation by default; PlayListAdapter.changeItem assigns it to one item.
		this.anim = null;
	}

	
}
