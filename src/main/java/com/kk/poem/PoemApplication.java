/*
 * Fills the static StoragePath fields once per process from the stored preference and the package
 * info; rootDir is built from currentPath, so the two assignments must keep their order.
 */
package com.kk.poem;

import android.app.Application;
import android.content.pm.PackageManager;

import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.util.AppConfig;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.StoragePath;

/**
 * Sets the storage paths and the version name before any screen reads them.
 */
public class PoemApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		StoragePath.currentPath = PreferenceStore.getStoragePath(this);
		StoragePath.rootDir = StoragePath.currentPath + AppConfig.packageDir;
		try {
			StoragePath.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugUtils.log(e.toString());
			// The version name falls back to an empty string.
			StoragePath.versionName = "";
		}
	}
}
