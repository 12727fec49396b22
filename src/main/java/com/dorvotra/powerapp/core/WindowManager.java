/*
 * A process-wide singleton map from a string key to its Activity. closeAllWindow closes and
 * removes every window except "root", compared ignoring case. It then trims ServiceManager's
 * activity map down to the one at sid 1.
 */
package com.dorvotra.powerapp.core;

import android.app.Activity;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.utils.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WindowManager {

	private static WindowManager mInstance = new WindowManager();

	private ConcurrentHashMap<String, Activity> mWndMap = new ConcurrentHashMap<String, Activity>();

	public static WindowManager getInstance() {
		return mInstance;
	}

	private WindowManager() {

	}

	public void addWindow(String uniquekey, Activity wnd) {
		LogUtils.w("警告", "DEBUG: 重复添加相同标识的窗口，ID:" + uniquekey);
		// put replaces any window already stored under the same key; the warning is logged on
		// every call.
		this.mWndMap.put(uniquekey, wnd);
	}

	public Activity getWindow(String uniquekey) {
		return this.mWndMap.get(uniquekey);
	}

	public void removeWindow(String uniquekey) {
		this.mWndMap.remove(uniquekey);
	}

	public void closeAllWindow() {
		Set<String> names = this.mWndMap.keySet();
		PowerApplication app = PowerApplication.getInstance();
		for (String n : names) {
			if (!"root".equalsIgnoreCase(n)) {
				WindowActivity wnd = (WindowActivity) this.mWndMap.get(n);
				synchronized (wnd) {
					wnd.close(0);
					this.mWndMap.remove(n);
				}
			}
		}
		app.getServiceManagerInstance().removeAllActivity();
	}
}
