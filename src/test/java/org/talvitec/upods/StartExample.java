/*
 * Resolves the launcher intent to an activity class, starts it, follows at most one activity that
 * it starts in turn, and prints the text of every shown, visible TextView in that window by
 * walking the view tree depth first.
 */
package org.talvitec.upods;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app as Android would (README: the start command): Robolectric creates the
 * Application and the manifest's launcher activity, with the stand-ins of stubs/ running, then
 * this prints what the screen shows. It is not one of the tests.
 */
public class StartExample extends AppTestBase {

	@Test
	public void start() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(activityClass(launcher), launcher);
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null)
			activity = launch(activityClass(next), next);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// getLaunchIntentForPackage names its component explicitly, but an intent with no
			// component would throw NullPointerException here before the class is loaded.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// Returning here skips the whole subtree, so a hidden or fully clipped group prints none
		// of its text.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
