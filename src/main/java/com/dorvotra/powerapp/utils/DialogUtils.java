package com.dorvotra.powerapp.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The page-loading dialog: shown when a window or page starts loading, closed when the page has
 * finished. One dialog at a time.
 */
public class DialogUtils {

	private static ProgressDialog mLoading = null;

	public static void showLoading(Activity activity) {
		stopLoading();
		if (activity.isFinishing()) {
			return;
		}
		mLoading = new ProgressDialog(activity);
		mLoading.setMessage("加载中...");
		mLoading.setIndeterminate(true);
		mLoading.show();
	}

	public static void stopLoading() {
		if (mLoading != null) {
			try {
				mLoading.dismiss();
			} catch (Exception e) {
				LogUtils.error(e);
			}
			mLoading = null;
		}
	}
}
