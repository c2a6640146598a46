/*
 * The run mounts storage, builds SplashActivity and advances the main looper. If a guide ViewPager
 * shows, it jumps to the last page and clicks the buttons there. It then waits for the splash to
 * start an activity and builds MainActivity from that intent. If the logo is visible, it clicks it
 * and waits for a VerticalTextView. Each step prints the texts that printTexts finds in visible
 * views.
 */
package com.kk.poem;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.poem.activity.MainActivity;
import com.kk.poem.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app as the launcher does (SplashActivity on a
 * fresh install, under Robolectric as the host), follows it through the guide until MainActivity
 * shows, and prints each screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		TestSupport.mountStorage();
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// idleFor moves the looper clock ahead by three seconds, running delayed messages that
		// fall due.
		idle(3);
		print("SplashActivity", splash);
		ViewPager guide = find(splash.getWindow().getDecorView(), ViewPager.class);
		if (guide != null) {
			// Passing false skips the scroll animation, so the page is current within the next
			// idle.
			guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
			idle(1);
			print("SplashActivity (last guide page)", splash);
			// the enter button of the last page, the one the guide listens to
			for (int i = 0; i < guide.getChildCount(); i++) {
				View enter = find(guide.getChildAt(i), android.widget.Button.class);
				if (enter != null && enter.hasOnClickListeners()) {
					enter.performClick();
				}
			}
		}
		// waitFor polls for up to ten wall-clock seconds. Each round also advances the looper by a
		// second, so delayed starts can fire.
		TestSupport.waitFor(() -> {
			idle(1);
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		// The peek above leaves the started intent in place; this call takes it.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		print("MainActivity", main);
		View logo = main.findViewById(main.getResources().getIdentifier("logo_img", "id", main.getPackageName()));
		if (logo.getVisibility() == View.VISIBLE) {
			logo.performClick();
			TestSupport.waitFor(() -> find(main.getWindow().getDecorView(), com.kk.poem.view.VerticalTextView.class) != null);
			print("MainActivity (chapter menu)", main);
		}
	}

	private static void idle(int seconds) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void print(String screen, Activity activity) {
		System.out.println("== " + screen);
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// False when no part of the view is on screen, for example when it is clipped away.
		if (!view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof com.kk.poem.view.VerticalTextView) {
			// one TextView a character, stacked: printed as one line
			StringBuilder text = new StringBuilder();
			// Each child is cast to TextView, and their texts are joined in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(((TextView) ((ViewGroup) view).getChildAt(i)).getText());
			}
			System.out.println("   " + text);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// A matching view that is not visible is skipped, but its children are still searched. The
		// first visible match in depth-first order wins.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
