package com.dorvotra.powerapp;

/**
 * Where the web app runs from. In run mode 1 the pages run from the run dir that
 * PowerAssetManager.checkAppRunDir prepares and points BASE_PATH at; in run mode 0 they run from
 * the APK's assets.
 */
public class AppDefine {

	private static int mRunMode = 1;

	public static String BASE_PATH = "file:///android_asset/";

	public static int getmRunMode() {
		return mRunMode;
	}
}
