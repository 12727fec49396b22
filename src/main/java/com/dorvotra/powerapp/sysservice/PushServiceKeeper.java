/*
 * Companion service started by PushService that does no work of its own: it loads resource IDs,
 * listens for TIME_TICK to restart PushService when it is gone, and starts PushService again when
 * it is destroyed.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

public class PushServiceKeeper extends Service {

	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver mTimeTickReceiver = null;

	@Override
	public void onCreate() {
        PowerApplication.getInstance().getRserviceInstance().init(getPackageName());

        // 监听时间广播，检查服务是否仍在运行。
        IntentFilter timeFilter = new IntentFilter("android.intent.action.TIME_TICK");
        mTimeTickReceiver = new TimeBroadcastReceiver();
        registerReceiver(mTimeTickReceiver, timeFilter);
		super.onCreate();
	}

	/**
	 * 如果服务被异常终止，则重新启动服务。
	 */
	@Override
	public void onDestroy() {
		// The receiver registered in onCreate must be unregistered here, or Android reports it as
		// leaked.
		unregisterReceiver(mTimeTickReceiver);
		Intent myintent = new Intent();
		myintent.setAction(getPackageName() + ".PushService");
		myintent.setPackage(getPackageName());
		startService(myintent);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
