/*
 * Starts PushService through its package-scoped action on any broadcast this receiver gets,
 * because onReceive never checks the intent's action.
 */
package com.dorvotra.powerapp.sysservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myintent = new Intent();
		myintent.setAction(context.getPackageName() + ".PushService");
		myintent.setPackage(context.getPackageName());
		context.startService(myintent);
	}
}
