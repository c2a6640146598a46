/*
 * Each getter asks Resources.getIdentifier for one fixed resource type: layout, string, drawable,
 * id, dimen or anim. The package name is taken from the context once, at construction. Every
 * lookup then searches that package with the Resources object passed in.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Finds the app's resource ids by name. A name that does not exist gives 0.
 */
public class ResourceHelper {

	private final Resources resources;
	/**
	 * Read once in the constructor, so later lookups never go back to the context.
	 */
	private final String packageName;

	public ResourceHelper(Resources resources, Context context) {
		this.resources = resources;
		this.packageName = context.getPackageName();
	}

	public int getLayoutId(String name) {
		return resources.getIdentifier(name, "layout", packageName);
	}

	public int getStringId(String name) {
		return resources.getIdentifier(name, "string", packageName);
	}

	public int getDrawableId(String name) {
		return resources.getIdentifier(name, "drawable", packageName);
	}

	public int getViewId(String name) {
		return resources.getIdentifier(name, "id", packageName);
	}

	public int getDimenId(String name) {
		return resources.getIdentifier(name, "dimen", packageName);
	}

	public int getAnimId(String name) {
		return resources.getIdentifier(name, "anim", packageName);
	}
}
