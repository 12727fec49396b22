/*
 * Shows a full-screen splash image and runs start-up work on a background thread: it reads the
 * minimum display time, handles any notification parameter, starts the push service and waits out
 * the remaining time. It then posts MSG_SUCCESS to the main-thread handler. If the stored
 * first-open flag is set, the handler shows the start popup, and the popup's callback clears the
 * flag and initializes the SDK before moving on. Otherwise it goes straight to WindowActivity. If
 * a root window already exists, a notification parameter is passed to it and this activity
 * finishes without reaching that step.
 */
package com.dorvotra.powerapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lxj.xpopup.XPopup;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.popup.StartPopup;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.utils.LogUtils;

public class SplashActivity extends Activity {

	/**
	 * Milliseconds, used when no R.string.splash_sleep resource id is found.
	 */
	private static final int SPLASH_MIN_TIME = 2000; // 启动页最小停留时间
	private static final int MSG_SUCCESS = 0; //初始化完成
	private static final int MSG_CREATEWAITDLG = 1; //创建等待UI
	private static final int MSG_CLOSEWAITDLG = 2; //关闭等待UI
	/**
	 * Static, so it lasts across splash instances in the same process; toNextActivity sets it
	 * false, and later launches then skip the minimum wait.
	 */
	private static boolean mBFirstTime = true; // 第一次启动
	private RelativeLayout mLayout = null;
	private ImageView mImageView = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Boolean key in storage slot 0; while it reads true, MSG_SUCCESS shows the start popup
	 * instead of navigating.
	 */
	private static String ISFIRSTOPEN = "is_first_open";

	// 权限组
	private String [] permissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.INSTALL_PACKAGES,
			Manifest.permission.READ_PHONE_STATE
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * 处理启动流程及等待UI的消息
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PowerApplication app = (PowerApplication) SplashActivity.this.getApplication();
			// The handler is created with no Looper during construction on the main thread, so
			// these cases run on the UI thread even when posted from mRunnable.
			switch (msg.what) {
				case MSG_CLOSEWAITDLG:
					if(null != progressDialog){
						progressDialog.dismiss();
						// Nulled after dismissing so a second close message does nothing.
						progressDialog = null;
					}
					break;
				case MSG_CREATEWAITDLG:
					// msg.obj must be a String, as sent by createWaitDlg.
					progressDialog = new ProgressDialog(SplashActivity.this);
					progressDialog.setMessage((String) msg.obj);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
					break;
				case MSG_SUCCESS: {
					PowerStorage storage = (PowerStorage) app.getServiceManagerInstance().getService("pexStorage");
					//判断是否首次跳转界面，显示弹框
					if(storage.getBoolItem(0, ISFIRSTOPEN)){
						showDialog(app.getRserviceInstance().getRID("R.layout.private_pop_layout"),mImageView);
					}else{
						toNextActivity();
					}
					break;
				}
				default:
					break;
			}
		}
	};

	/**
	 * Runs off the main thread so that the sleep below does not block the UI. It ends by posting
	 * MSG_SUCCESS unless it has handed the notification to an existing root window.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			PowerApplication app = (PowerApplication) SplashActivity.this.getApplication();
			Integer sleepId = app.getRserviceInstance().getRID("R.string.splash_sleep");
			int splash_sleep = SPLASH_MIN_TIME;
			if (sleepId != null) {
				// The resource string must hold a plain integer number of milliseconds.
				splash_sleep = Integer.parseInt(SplashActivity.this.getString(sleepId));
			}
			// Taken before notification handling and service start, so the time spent on them
			// counts toward the minimum wait.
			long t1 = System.currentTimeMillis();
			Intent intent = SplashActivity.this.getIntent();
			String notifyParam = intent.getStringExtra("POWER_NOTIFY_MESSAGE_PARAM");
			// Turns a missing extra into "" so the single check below covers both cases.
			if(notifyParam == null){
				notifyParam = "";
			}
			LogUtils.d("debug","debugpushmsg: notifyparam:"+notifyParam);
			if(notifyParam!=null && !"".equals(notifyParam)){
				// Sid 1 is the first sid ServiceManager hands out, so this looks up the first
				// activity bound there.
				WindowActivity rootWindow = (WindowActivity) app.getServiceManagerInstance().getActivity(1);
				LogUtils.d("debug","debugpushmsg: windowactivity:"+rootWindow);
				if(rootWindow!=null){
					// 转义参数，避免拼接进脚本后改变脚本结构
					String jsParam = notifyParam.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
					// The script goes to the window with id "root", and a "jpush" window is then
					// opened with the raw parameter. Finishing and returning skips the service
					// start, the wait and MSG_SUCCESS.
					rootWindow.execScript("root", "javascript:window._PowerWindow.onShellCommand('"+jsParam+"')");
					PowerWindow pw = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
					pw.open(1,"jpush",notifyParam,0,0);
					SplashActivity.this.finish();
					return;
				}else{
					// No root window yet, so the parameter is stored in slot 0 under the extra's
					// own name instead.
					PowerStorage store = (PowerStorage) app.getServiceManagerInstance().getService("pexStorage");
					store.init(SplashActivity.this);
					store.setItem(0, "POWER_NOTIFY_MESSAGE_PARAM", notifyParam);
				}
			}
			Intent service = new Intent();
			// Implicit action built from the package name, limited to this package by setPackage.
			service.setAction(getPackageName() + ".PushService");
			service.setPackage(getPackageName());
			startService(service);

			if (mBFirstTime) {
				long t2 = System.currentTimeMillis();
				// Example: splash_sleep 2000 and 300 ms already spent gives a 1700 ms sleep; 2000
				// ms or more spent gives no sleep.
				long remainTime = splash_sleep - (t2 - t1);
				if (remainTime > 0L) {
					try {
						Thread.sleep(remainTime);
					} catch (InterruptedException e) {
						LogUtils.error(e);
					}
				}
			}
			PowerAssetManager.checkAppRunDir(SplashActivity.this);
			mHandler.obtainMessage(MSG_SUCCESS).sendToTarget();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PowerApplication app = (PowerApplication) SplashActivity.this.getApplication();
		Window window = this.getWindow();
		View decorView = window.getDecorView();
		// 内容延伸到状态栏下方
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			//透明状态栏
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		}

		this.mLayout = new RelativeLayout(this);
		this.setContentView(this.mLayout);

		this.mImageView = new ImageView(this);
		int icon = app.getRserviceInstance().getRID("R.drawable.splash");
		this.mImageView.setImageResource(icon);
		this.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.mLayout.addView(this.mImageView, rp);
		// The worker thread starts only after the image view exists, because MSG_SUCCESS passes
		// mImageView to showDialog.
		new Thread(mRunnable).start();
	}

	/**
	 * 显示弹框
	 */
	public void showDialog(int res, View view) {
		// Back and outside touches cannot dismiss the popup, so it proceeds only through the Jump
		// callback.
		new XPopup.Builder(this)
				.dismissOnBackPressed(false)
				.dismissOnTouchOutside(false)
				.asCustom(new StartPopup(this, new StartPopup.Jump() {
					@Override
					public void goIntent() {
						PowerApplication app = (PowerApplication) SplashActivity.this.getApplication();
						PowerStorage ps = (PowerStorage) app.getServiceManagerInstance().getService("pexStorage");
						// The flag is cleared before initSDK, so the next launch skips the popup.
						ps.setBoolItem(0, ISFIRSTOPEN, false);
						app.initSDK();
						toNextActivity();
					}
				}))
				.show();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// Fades this activity out in place of the default close animation.
		overridePendingTransition(0,android.R.anim.fade_out);
	}

	/**
	 * Opens WindowActivity with window id "root" and the start page taken from R.string.index. It
	 * falls back to "index.html" when that resource is missing or empty, then finishes the splash.
	 */
	private void toNextActivity() {
		PowerApplication app = (PowerApplication) SplashActivity.this.getApplication();

		Intent intent = new Intent(this, WindowActivity.class);
		Integer indexId = app.getRserviceInstance().getRID("R.string.index");
		String firstPage = "index.html";
		if (indexId != null) {
			firstPage = this.getString(indexId);
			if(firstPage == null || "".equals(firstPage)){
				firstPage = "index.html";
			}
		}
		LogUtils.e(SplashActivity.class.getSimpleName(),firstPage);
		intent.putExtra("winurl", firstPage);
		intent.putExtra("winid", "root");
		startActivity(intent);
		// Disables the enter animation; the fade comes from finish().
		overridePendingTransition(0,0);
		mBFirstTime = false;
		SplashActivity.this.finish();
	}

	//显示加载
	public void createWaitDlg(String message){
		// Can be called from any thread; the dialog itself is built on the main thread by the
		// handler.
		mHandler.obtainMessage(MSG_CREATEWAITDLG, message).sendToTarget();
	}

	//关闭加载
	public void closeWaitDlg(){
		mHandler.obtainMessage(MSG_CLOSEWAITDLG).sendToTarget();
	}

}
