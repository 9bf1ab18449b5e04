/*
 * Reuses the base startup screen but installs this app's config and main class on construction.
 */
package com.ixvatro.NVBWCyclePlanner;

import com.ixvatro.common.util.AppConfig;

public class StartupScreen extends com.ixvatro.MDVCyclePlanner.StartupScreen {

	public StartupScreen() {
		super();
		AppConfig.init(new NVBWCyclePlannerConfig());
		this.setMainClass(NVBWCyclePlanner.class);
	}
	
}
