/*
 * Base application that builds the resource-id lookup and the service manager at startup. Once
 * those exist, it may start crash reporting and the subclass's WeChat hook, and it applies an
 * optional HTTP proxy read from a string resource. Order matters: the lookup is initialised before
 * the service manager, which is loaded from the "R.xml.service" resource. The manager must exist
 * before initSDK fetches the storage service from it. The static instance lets other classes reach
 * both objects.
 */
package com.dorvotra.powerapp;

import android.app.Application;
import android.os.StrictMode;

import com.dorvotra.powerapp.core.ServiceManager;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.sysservice.RService;
import com.dorvotra.powerapp.utils.Utils;
import com.tencent.bugly.crashreport.CrashReport;

public abstract class PowerApplication extends Application{
	private RService rserviceInstance = null;
	private ServiceManager serviceManagerInstance = null;

	private static PowerApplication instance;
	private static final String TAG="JPush";

	public static PowerApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		rserviceInstance = new RService();
		rserviceInstance.init(getPackageName());
		Utils.init(this);
		serviceManagerInstance = new ServiceManager();
		serviceManagerInstance.init(rserviceInstance.getRID("R.xml.service"), this);

		initSDK();
		// The proxy is optional. Nothing is set if the resource is missing or empty, or if it
		// doesn't split into exactly two parts, host and port. A value with no colon or with
		// several colons is ignored, and a valid pair is applied to both http and https.
		Integer nId = rserviceInstance.getRID("R.string.httpproxy");
		if (nId != null) {
			String sHttpproxy = getString(nId);
			if (sHttpproxy != null && !"".equals(sHttpproxy)) {
				String[] tmp = sHttpproxy.split(":");
				if (tmp.length == 2) {
					System.setProperty("http.proxyHost", tmp[0]);
					System.setProperty("http.proxyPort", tmp[1]);
					System.setProperty("https.proxyHost", tmp[0]);
					System.setProperty("https.proxyPort", tmp[1]);
				}
			}
		}
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	public void initSDK(){
		PowerStorage storage = (PowerStorage) getServiceManagerInstance()
				.getService("pexStorage");
		// Crash reporting and initWx run only when the stored boolean at slot 0 under
		// "is_first_open" is false.
		Boolean isFirst =storage.getBoolItem(0, "is_first_open");
		if(!isFirst){
			CrashReport.initCrashReport(getApplicationContext(), "BUGLY_APP_ID_PLACEHOLDER", false);
			initWx();
		}
	}
	public abstract void initWx();

	public RService getRserviceInstance() {
		return rserviceInstance;
	}

	public void setRserviceInstance(RService rserviceInstance) {
		this.rserviceInstance = rserviceInstance;
	}

	public ServiceManager getServiceManagerInstance() {
		return serviceManagerInstance;
	}

	public void setServiceManagerInstance(ServiceManager serviceManagerInstance) {
		this.serviceManagerInstance = serviceManagerInstance;
	}
}
