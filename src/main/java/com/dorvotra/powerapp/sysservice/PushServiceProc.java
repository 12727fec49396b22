/*
 * Delivers push messages as notifications through two channels at once: a background thread that
 * polls an HTTP endpoint with the app code and device ID, and a TcpCenter connection whose events
 * trigger a login and deliver single messages. start must run first, since it sets appCode and
 * imei before the TCP callbacks read them. Both channels end in notifyMsg, which builds a
 * custom-view notification whose tap opens a web page or the splash screen.
 */
package com.dorvotra.powerapp.sysservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.net.TcpCenter;
import com.dorvotra.powerapp.net.TcpEvent;
import com.dorvotra.powerapp.net.TcpPack;
import com.dorvotra.powerapp.service.HttpData;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.utils.NetClient;

import java.util.Date;
import java.util.Map;

public class PushServiceProc implements Runnable, TcpEvent {

	private PushService mPushService = null;
	private Thread mThread = null;
	private String imei = "";
	private String appCode = "";

	public PushServiceProc(PushService pushService) {
		mPushService = pushService;
	}
	
	public void start()
	{
		appCode = mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.app_code"));
		imei = ((PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().
				getService("pexWidgetOne")).getDeviceIDin(mPushService);
		
		// The receiver is bound before TcpCenter starts, so an early online event already reaches
		// onTcpEvent.
		TcpCenter.getInstance().bindReceiver(this);
		TcpCenter.start(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_ip")),
				Integer.parseInt(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_port"))));
		mThread = new Thread(this); // HTTP轮询
		mThread.start();
	}

	@Override
	public void run() {
		String url = mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.push_url"));
		String appcode = mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.app_code"));
		// Polling interval in seconds, e.g. a value of 30 gives sleep(30000); each response with
		// retCode "1" replaces it with the server's delay.
		long sleepTime = Long.parseLong(mPushService.getString(PowerApplication.getInstance().getRserviceInstance().getRID("R.string.default_sleep")));
		HttpData data = new HttpData();
		
		data.headerJsonString = "{" +
				"\"User-Agent\":\"PowerApp Mobile\"," +
				"\"X-Requested-With\":\"XMLHttpRequest\"," +
				"\"Content-Type\":\"application/x-www-form-urlencoded; charset=UTF-8\"" +
				"}";
		data.mapPostData.put("appcode", appcode);
		
		String imei = ((PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().
				getService("pexWidgetOne")).getDeviceIDin(mPushService);
		data.mapPostData.put("imei", imei);

		NetClient netClient = new NetClient();
		Gson gson = new Gson();
		
		while (true) {
			try {
				// Any RuntimeException from a poll, such as a failed doPost, malformed JSON or a
				// non-numeric notifytype, waits the current interval and retries; an interrupt
				// during that wait leaves the inner loop and the outer loop starts it again, so
				// the thread never ends.
				while (true) {
					try {
						StringBuffer retValue = new StringBuffer();
						netClient.doPost(url, data.getMapHeader(), data.mapPostData, data.timeout, retValue);
						
						AJAX_RET ajaxRet = gson.fromJson(retValue.toString(), AJAX_RET.class);
						// Only a retCode of "1" is processed; its data field is a second JSON
						// document parsed into NotifyRet.
						if("1".equals(ajaxRet.getRetCode())){
							NotifyRet notifyRet = gson.fromJson(ajaxRet.getData(), NotifyRet.class);
							
							sleepTime = notifyRet.getDelay();
							if(notifyRet.getMsglist() != null){
								for (NotifyBean msg : notifyRet.getMsglist()) {
									// A count above 1 becomes a summary line naming the count and
									// the type instead of the message text.
									if(msg.getJsq() > 1){
										this.notifyMsg(Integer.parseInt(msg.getNotifytype()), msg.getMsgtitle(), "您收到了(" + msg.getJsq() + ")条" + msg.getTypename() + "消息", msg.getMsgparam());
									}else{
										this.notifyMsg(Integer.parseInt(msg.getNotifytype()), msg.getMsgtitle(), msg.getMsg(), msg.getMsgparam());
									}
								}
							}
						}
						
						// A delay of 0 makes the next poll follow at once.
						sleep(sleepTime * 1000);
					} catch (RuntimeException e2) {
						Thread.sleep(sleepTime * 1000);
					}
				}
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	/**
	 * nNotifyId is both the notification ID and the PendingIntent request code, so a newer message
	 * of the same type replaces the one shown and FLAG_UPDATE_CURRENT updates its extras.
	 */
	private void notifyMsg(int nNotifyId, String title, String content, String param) {
		NotificationManager notificationManager = (NotificationManager) mPushService.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		int icon = PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher");
		long when = System.currentTimeMillis();
		Notification notification = new Notification();
		notification.icon = icon;
		notification.when = when;

		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent notificationIntent = null;
		
		if(param != null && !"".equals(param)){
			try {
				// param is expected to be a JSON object; any parse or type failure is swallowed
				// and the splash screen is used. Only a BROWSE_WEB command with an http or https
				// URL opens a browser view.
				Map<String, String> message = new Gson().fromJson(param, Map.class);
				if(message.containsKey("cmd") && "BROWSE_WEB".equalsIgnoreCase(message.get("cmd"))){
					String url = message.get("param");
					if(url != null && !"".equals(url)){
						Uri uri = Uri.parse(url);
						String scheme = uri.getScheme();
						if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
							notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
							notificationIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						}
					}
				}
			} catch (Exception e) {
				
			}
		}
		
		if(notificationIntent == null){
			notificationIntent = new Intent(mPushService, SplashActivity.class);
		}
		
		// The raw param is attached in both cases, also when it is null or empty.
		notificationIntent.putExtra("POWER_NOTIFY_MESSAGE_PARAM", param);
		PendingIntent pending = PendingIntent.getActivity(mPushService, nNotifyId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentView = new RemoteViews(mPushService.getPackageName(), PowerApplication.getInstance().getRserviceInstance().getRID("R.layout.powerapp_notifybar"));
		contentView.setTextViewText(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.textViewTitle"), title);
		contentView.setTextViewText(PowerApplication.getInstance().getRserviceInstance().getRID("R.id.textViewInfo"), content);

		notification.contentView = contentView;
		notification.contentIntent = pending;
		
		notificationManager.notify(nNotifyId, notification);
	}

	/**
	 * Sleeps the full duration even if interrupted, and swallows the interrupt: after each wake it
	 * recomputes the rest from the start time, e.g. 30000 ms interrupted after 10000 ms sleeps
	 * 20000 more.
	 */
	private void sleep(long nTime) {
		long nStart = new Date().getTime();

		while (true) {
			try {
				Thread.sleep(nTime);
			} catch (InterruptedException e) {

			}

			long nEnd = new Date().getTime();
			long nRestTime = nStart + nTime - nEnd;
			if (nRestTime <= 0) {
				break;
			} else {
				nTime = nRestTime;
			}
		}
	}
	
	@Override
	public void onTcpEvent(String event, String arg) {
		// Other event names are ignored.
		if("online".equals(event)){
			pushLogin();
		}else if("data".equals(event)) {
			onGetServerCmd(arg);
		}
	}
	
	/**
	 * Sends two packs in order: a login with userCode "<appCode>-<imei>", then a triggerPush
	 * request carrying the same app code and device ID.
	 */
	private void pushLogin(){
		TcpPack enPack = new TcpPack();
		enPack.setAction("login");
		enPack.setMethod("");
		String jsonParam = "{\"userCode\":\"" + appCode + "-" + imei + "\"}";
		enPack.setJsonParam(jsonParam);
		
		TcpCenter.getInstance().sendPack(enPack);
		
		enPack = new TcpPack();
		enPack.setAction("pushService");
		enPack.setMethod("triggerPush");
		jsonParam = "{\"appcode\":\"" + appCode + "\",\"imei\":\"" + imei + "\"}";
		enPack.setJsonParam(jsonParam);
		
		TcpCenter.getInstance().sendPack(enPack);
	}
	
	private void onGetServerCmd(String jsonParam){
		// Exceptions from parsing or from a non-numeric notifytype are not caught here and go back
		// to the TcpCenter caller.
		NotifyBean notifyBean = new Gson().fromJson(jsonParam, NotifyBean.class);
		this.notifyMsg(Integer.parseInt(notifyBean.getNotifytype()), notifyBean.getMsgtitle(), notifyBean.getMsg(), notifyBean.getMsgparam());
	}
}
