/*
 * Installs MultiDex support when the application's base context is attached, ahead of
 * Application.onCreate.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class CyclePlannerApplication  extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(base);
	}
	
}
