package com.kk.poem.activity;

import android.content.Intent;

import com.kk.poem.TestSupport;
import com.kk.poem.util.StoragePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void firstStartCopiesBothDatabasesAndReachesMain() throws Exception {
		TestSupport.mountStorage();
		RuntimeEnvironment.getApplication().getSharedPreferences("share", 0).edit().putBoolean("isFirst", false).commit();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity activity = controller.get();
		final File guji = new File(StoragePath.rootDir + "dict/guji.db");
		final File yiwen = new File(StoragePath.rootDir + "dict/guji_yiwen.db");
		TestSupport.waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return shadowOf(activity).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(guji.length() > 0);
		assertTrue(yiwen.length() > 0);
	}
}
