package com.dorvotra.powerapp.core;

import com.dorvotra.powerapp.PowerApplication;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Base of every service listed in res/xml/service.xml. Pages pass their sid first, and the
 * service finds the window bound to that sid through ServiceManager.
 */
public class BaseService {

	public SwipeBackActivity getActivity(int sid) {
		return PowerApplication.getInstance().getServiceManagerInstance().getActivity(sid);
	}
}
