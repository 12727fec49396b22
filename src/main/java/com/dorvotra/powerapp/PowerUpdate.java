/*
 * Script-callable service that reads the app's version name or version code from string resources
 * looked up by name. It returns the value to the calling page's PowerUpdate callback. Each method
 * resolves the window and the web view from the same sid. Any exception is logged instead of being
 * thrown back into the JavaScript bridge.
 */
package com.dorvotra.powerapp;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

public class PowerUpdate extends BaseService {

	@JavascriptInterface
	public void getCurVersionName(int sid) {
		try {
			Integer nResId = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.curVersionName");
			// If the resource id isn't found, the page still gets its callback, with an empty
			// string.
			String sVersionName = "";
			if (nResId != null) {
				sVersionName = getActivity(sid).getString(nResId);
			}
			WindowActivity activity = (WindowActivity) getActivity(sid);
			WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
			activity.execScript(webView, "javascript:PowerUpdate.onStateVersionName('" + sVersionName + "');");
		} catch (Exception e) {
			LogUtils.error(e);
		}
	}

	@JavascriptInterface
	public void getCurVersionCode(int sid) {
		try {
			Integer nResId = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.curVersionCode");
			String sVersionCode = "";
			if (nResId != null) {
				sVersionCode = getActivity(sid).getString(nResId);
			}
			WindowActivity activity = (WindowActivity) getActivity(sid);
			WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(sid);
			activity.execScript(webView, "javascript:PowerUpdate.onStateVersionCode('" + sVersionCode + "');");
		} catch (Exception e) {
			LogUtils.error(e);
		}
	}
}
