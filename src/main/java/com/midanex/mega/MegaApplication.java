/*
 * Applies PRNGFixes at application start, before super.onCreate, and provides a tagged log helper.
 */
package com.midanex.mega;

import android.app.Application;

public class MegaApplication extends Application{

	@Override
	public void onCreate() {
		PRNGFixes.apply();
		super.onCreate();
	}
	
	public static void log(String message) {
		Util.log("MegaApplication", message);
	}
}
