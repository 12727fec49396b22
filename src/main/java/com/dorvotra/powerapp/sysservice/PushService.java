/*
 * Long-running service that hosts push processing: it creates one PushServiceProc per service
 * instance, launches PushServiceKeeper beside it, and registers a TIME_TICK receiver that restarts
 * it when it is missing. onDestroy sends its own start intent, so destroying it brings it back.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.dorvotra.powerapp.PowerApplication;

public class PushService extends Service {
	
	private PushServiceProc mPushServiceProc = null;
	private TimeBroadcastReceiver mTimeTickReceiver = null;
	
    /**
     * 保持服务存活
     */
    @Override
    public void onCreate() {
        // Resource IDs must be loaded before PushServiceProc looks them up by name.
        PowerApplication.getInstance().getRserviceInstance().init(getPackageName());

        // 监听时间广播，检查服务是否仍在运行。
        IntentFilter timeFilter = new IntentFilter("android.intent.action.TIME_TICK");
        mTimeTickReceiver = new TimeBroadcastReceiver();
        registerReceiver(mTimeTickReceiver, timeFilter);
        
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// The null check keeps repeated start commands from creating a second worker thread.
    	if(mPushServiceProc == null)
    	{
    		mPushServiceProc = new PushServiceProc(this);
    		mPushServiceProc.start();
    		startService(new Intent(this, PushServiceKeeper.class));
    	}
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * 如果服务被异常终止，则重新启动服务。
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(mTimeTickReceiver);
        Intent intent = new Intent();
        intent.setAction(getPackageName() + ".PushService");
        intent.setPackage(getPackageName());
        startService(intent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
