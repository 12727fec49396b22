package com.dorvotra.powerapp.activity;

public class StatusBarUtil {

	/**
	 * The dark theme draws dark status bar text and icons, for a light status bar.
	 */
	public static void setStatusBarDarkTheme(WindowActivity activity, boolean dark) {
		activity.setTitleFontColor(dark);
	}
}
