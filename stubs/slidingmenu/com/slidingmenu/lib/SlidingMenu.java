/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib), which no package registry serves.
 * It holds only the members the app calls. It wraps the activity's content, puts the left menu
 * (setMenu) and the right menu (setSecondaryMenu) beside it as hidden frames that fragments can be
 * placed in, and shows or hides them as the mode allows, calling the open and close listeners.
 * Sliding animation, shadows and touch dragging are left out: their settings are only kept.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout content;
	private View menu;
	private View secondaryMenu;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private final List<View> ignoredViews = new ArrayList<View>();
	private OnOpenedListener openedListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Moves the activity's content view into this menu and puts the menu in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, and the children of android.R.id.content are always the ones
		// moved, whereas the library with SLIDING_WINDOW moves the decor view's content, title bar
		// included.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			content.addView(child);
		}
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int res) {
		menu = replaceMenu(menu, res, android.view.Gravity.LEFT);
	}

	public void setSecondaryMenu(int res) {
		secondaryMenu = replaceMenu(secondaryMenu, res, android.view.Gravity.RIGHT);
	}

	private View replaceMenu(View old, int res, int gravity) {
		if (old != null)
			removeView(old);
		View view = LayoutInflater.from(getContext()).inflate(res, this, false);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
		if (gravity == android.view.Gravity.LEFT)
			params.rightMargin = behindOffset;
		else
			params.leftMargin = behindOffset;
		view.setVisibility(View.GONE);
		addView(view, params);
		return view;
	}

	public View getMenu() {
		return menu;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void showMenu() {
		if (mode != RIGHT)
			show(menu, secondaryMenu);
	}

	public void showSecondaryMenu() {
		if (mode != LEFT)
			show(secondaryMenu, menu);
	}

	private void show(View shown, View hidden) {
		if (shown == null)
			return;
		if (hidden != null)
			hidden.setVisibility(View.GONE);
		shown.setVisibility(View.VISIBLE);
		if (openedListener != null)
			openedListener.onOpened();
	}

	public boolean isMenuShowing() {
		return isShown(menu) || isShown(secondaryMenu);
	}

	private static boolean isShown(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/** Closes an open menu, or opens the one the mode allows (the left one first). */
	public void toggle() {
		if (isMenuShowing()) {
			if (menu != null)
				menu.setVisibility(View.GONE);
			if (secondaryMenu != null)
				secondaryMenu.setVisibility(View.GONE);
			if (closeListener != null)
				closeListener.onClose();
		} else if (mode == RIGHT) {
			showSecondaryMenu();
		} else {
			showMenu();
		}
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void addIgnoredView(View view) {
		if (!ignoredViews.contains(view))
			ignoredViews.add(view);
	}

	public void removeIgnoredView(View view) {
		ignoredViews.remove(view);
	}

	/**
	 * The offset reaches only menus set after this call, because replaceMenu reads it as it
	 * inflates; the library applies it to menus already set as well.
	 */
	public void setBehindOffsetRes(int res) {
		behindOffset = getContext().getResources().getDimensionPixelSize(res);
	}

	public void setShadowWidthRes(int res) {
	}

	public void setShadowDrawable(int res) {
	}

	public void setSecondaryShadowDrawable(int res) {
	}

	public void setFadeDegree(float degree) {
	}
}
