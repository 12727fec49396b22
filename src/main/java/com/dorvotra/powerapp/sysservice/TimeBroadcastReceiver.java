/*
 * On each minute tick, scans the running services for PushService by its fully qualified class
 * name and starts it through its package-scoped action if it is absent.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class TimeBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// TIME_TICK reaches only receivers registered in code, as PushService and
		// PushServiceKeeper do.
		if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			//获取正在运行的服务列表
			List<RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
			//判断服务是否启动
			boolean isServiceStart = false;
			for (RunningServiceInfo runningServiceInfo : list) {
				// The name is hard-coded, so moving or renaming PushService makes this check never
				// match.
				if ("com.dorvotra.powerapp.sysservice.PushService".equals(runningServiceInfo.service.getClassName())) {
					isServiceStart = true;
				}
			}

			if (!isServiceStart) {
				Intent myintent = new Intent();
				myintent.setAction(context.getPackageName() + ".PushService");
				myintent.setPackage(context.getPackageName());
				context.startService(myintent);
			}
		}
	}
}
