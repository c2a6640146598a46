package com.kk.poem;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.util.StoragePath;
import com.kk.poem.yiwen.YiwenDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the tests: mounted storage, the installed databases, waiting on background work. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Mounts external storage and points the app's paths at this test's storage folder. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GujiDatabase.getInstance().close();
		YiwenDatabase.getInstance().close();
		StoragePath.currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		StoragePath.rootDir = StoragePath.currentPath + com.kk.poem.util.AppConfig.packageDir;
		new File(StoragePath.rootDir + "dict/").mkdirs();
	}

	/** Mounts storage and installs guji.db and guji_yiwen.db as SplashActivity does. */
	public static void installDatabases() throws IOException {
		mountStorage();
		for (String name : new String[] {"guji.db", "guji_yiwen.db"}) {
			Files.copy(new File("target/assets/" + name).toPath(), new File(StoragePath.rootDir + "dict/" + name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Sets the active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or none when type is -1. */
	public static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The app's string of that name. */
	public static String string(String name) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	/** The view with the id of that name, under an activity's content or under a view. */
	public static View view(Object parent, String name) {
		View root = parent instanceof Activity ? ((Activity) parent).findViewById(android.R.id.content) : (View) parent;
		return root.findViewById(root.getResources().getIdentifier(name, "id",
				root.getContext().getApplicationContext().getPackageName()));
	}

	/** Runs the main looper until the condition holds; background threads get time in between. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
