/*
 * Hosts one web-based window of the app as an Android activity: a root pull-to-refresh WebView
 * plus popup WebViews placed at given coordinates, all registered under a window id with
 * WindowManager. Most public methods pack their arguments into a Map, push it onto mTaskQueue and
 * post a message. The handler built in onCreate pops one map per message and runs the matching
 * underscore-prefixed method, so those view changes happen on the main thread. Popups are tracked
 * by id in mMapId2PopWnd and by WebView in maps holding their pull layout, layout params and
 * position. Lifecycle events, back and menu keys, and activity results go to page JavaScript or to
 * app services.
 */
package com.dorvotra.powerapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lee.pullrefresh.ui.PullToRefreshWebView;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.callback.WebViewOperCallback;
import com.dorvotra.powerapp.core.WindowManager;
import com.dorvotra.powerapp.service.PowerCamera;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.service.PowerVideo;
import com.dorvotra.powerapp.service.PowerVpn;
import com.dorvotra.powerapp.service.PowerWidgetOne;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.utils.DialogUtils;
import com.dorvotra.powerapp.utils.LogUtils;
import com.dorvotra.powerapp.utils.Utils;
import com.dorvotra.powerapp.webview.PowerWebViewUtil;
import com.dorvotra.yygljar.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class WindowActivity extends SwipeBackActivity {
	
    public String currentUrl = "";

	/**
	 * Message codes for mUIHandler; each one selects the underscore-prefixed method that consumes
	 * the next map from mTaskQueue.
	 */
	private static final int MSG_CREATEPOPWND = 1;
	private static final int MSG_RESIZEPOPWND = 2;
	
	private static final int MSG_CREATEACTIVITY = 3;
	private static final int MSG_EXECSCRIPT = 4;
	private static final int MSG_BRINGWEBVIEW = 5;
	
	private static final int MSG_HIDEWEBVIEW = 6;
	private static final int MSG_RESETPULLSTATE = 7;
	private static final int MSG_CLOSEVIEW = 8;
	private static final int MSG_VPNLOGIN = 9;
	private static final int MSG_VPNLOGOUT = 10;

	private static final int MSG_CHANGEURL = 11;
	private static final int MSG_CHECKWEBVIEWCANGOBACK = 12;
	private static final int MSG_WEBVIEWCGOBACK = 13;
	private static final int MSG_WEBVIEWGETHISURL = 14;
	
	private static final int MSG_SETSTATUSBARDARKTHEME	= 15;
	
	
	//WindowActivity独有的数据成员
	private WebView mWebView;
	public String mWinID = ""; //当前activity的id标识
	private int mRootSid; //根界面的sessionid
	/**
	 * Id to WebView for every web view in this window; the root view is stored under "root", and
	 * popups under the id given to createPopwnd.
	 */
	private Map<String, WebView> mMapId2PopWnd = new HashMap<String, WebView>();
	private Map<WebView, PullToRefreshWebView> mMapWebView2PullLayout = new HashMap<WebView, PullToRefreshWebView>();
	/**
	 * Layout params of popups only, since the root view is never added here; _resizePopWnd
	 * therefore rejects the root id.
	 */
	private Map<WebView, RelativeLayout.LayoutParams> mWebViewLayoutParam = new HashMap<WebView, RelativeLayout.LayoutParams>();
	Handler mUIHandler = new Handler();
	private Map<Integer, Integer> mMapKeyReport = new HashMap<Integer, Integer>();
	/**
	 * Holds the argument maps for pending UI messages in the order they were sent; the handler
	 * takes exactly one map per message, so every sender must add one map (even an empty one) for
	 * each message it posts.
	 */
	private ConcurrentLinkedQueue<Map> mTaskQueue = new ConcurrentLinkedQueue<Map>();
	
	/**
	 * Request codes passed to startActivityForResult elsewhere and matched in onActivityResult;
	 * any other code is handed to the barcode scan parser.
	 */
	public static final int RESULT_PHOTO_GRAPH = 1;
	public static final int RESULT_GET_VIDEO = 2;
	public static final int RESULT_IMG_CUT = 3;
	public static final int RESULT_OPEN_ALBUM = 4;
	public static final int RESULT_QR_SCAN = 5;
	/** 处理TitleBar和StateBar的布局 */  
    private RelativeLayout topRl;
	
	private RelativeLayout mLayout = null;
	private RelativeLayout mRelativeLayout = null;
	private ImageView mImageView = null;
	
	/**
	 * Counts onResume calls, so the first resume, which directly follows onCreate, can be told
	 * apart from later returns to this window.
	 */
	private int mResumeJsq = 0;
	
	/**
	 * Top and left offsets of a web view, copied from the y and x values given when a popup is
	 * created or resized; the root view is recorded at (0, 0).
	 */
	public class UPos //webview的位置信息
	{
		public UPos(int t, int l)
		{
			top = t;
			left = l;
		}
		
		public int top;
		public int left;
	}
	
	/**
	 * Uses a concurrent map because getWebViewPos is public and can read positions while the UI
	 * thread adds, updates or removes them.
	 */
	private ConcurrentHashMap<WebView, UPos> mMapWebViewPos = new ConcurrentHashMap<WebView, UPos>();
	
	/**
	 * mBClosed is set under this lock by close(); mCanntClose makes close() only set
	 * mCloseAfterToast instead of finishing at once.
	 */
	public Object mLockClose = new Object();
	public boolean mBClosed = false;
	public boolean mCanntClose = false;
	public boolean mCloseAfterToast = false;
	
	private SwipeBackLayout mSwipeBackLayout;
	
	private PullToRefreshWebView mRootPullToRefreshWebView = null;
	
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "ResourceType" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // The loading indicator is shown before any setup, so it is visible while the web view is
        // built and the first page is loaded.
        DialogUtils.showLoading(this);
		
		// The three per-URL config maps are static and filled only once per process, so they must
		// be ready before the incoming URL is matched against them below.
		initHardwareViewRes();
        initSoftinput_resize();
        initTransparent();
		
        Intent tmp_intent = this.getIntent();
        
        // A window with no id cannot be registered or addressed, so the activity closes before any
        // view is created.
        if(tmp_intent.getStringExtra("winid") == null)
        {
        	LogUtils.e("创建窗口错误", "没有正确的传入winid，无法创建窗口");
        	finish();
        	return;
        }
        
        mWinID = tmp_intent.getStringExtra("winid");
        
        WindowManager tmp_manager = WindowManager.getInstance();
        
        //注册窗口
        tmp_manager.addWindow(mWinID, this);
        
        LogUtils.d("", "注册窗口，id:" + tmp_intent.getStringExtra("winid"));
        
        setmLayout(new RelativeLayout(this));
        
        // The root window cannot be swiped away; every other window can be closed by a left-edge
        // swipe that starts within 200 pixels of the edge.
        if (mWinID.equals("root")) {
			setSwipeBackEnable(false);
		} else {
			setSwipeBackEnable(true);
		}
		mSwipeBackLayout = getSwipeBackLayout();
		mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
		mSwipeBackLayout.setEdgeSize(200);
        setContentView(getmLayout());
        
        // The root pull layout is registered in the same three maps as popups, so lookups by id,
        // by WebView and by position work the same way for it.
        mRootPullToRefreshWebView = new PullToRefreshWebView(this);
		mWebView = mRootPullToRefreshWebView.getRefreshableView();
		getmMapWebView2PullLayout().put(mWebView, mRootPullToRefreshWebView);
		mMapId2PopWnd.put("root", mWebView);
		mMapWebViewPos.put(mWebView, new UPos(0, 0));
		topRl = new RelativeLayout(this);
		// The title bar is 45 dp high and starts hidden; setStateBarVis shows it and pushes the
		// web view down by the same height.
		RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.diptopx(45));
		topLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topRl.setBackgroundColor(Color.parseColor("#0088F3"));
		ImageView backButton = new ImageView(this);
		backButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_back));
		backButton.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(Utils.diptopx(20), Utils.diptopx(20));
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.setMargins(Utils.diptopx(15), 5, 5, 5);
		topRl.addView(backButton, titleParams);
		topRl.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});
		getmLayout().addView(topRl, topLayoutParams);
		// The root web view fills the layout and is added before mRelativeLayout, which holds
		// popups and therefore draws above it.
		webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		webViewParams.addRule(RelativeLayout.BELOW, topRl.getId());
		webViewParams.setMargins(0, 0, 0, 1);
        getmLayout().addView(mRootPullToRefreshWebView, webViewParams);
        mRelativeLayout = new RelativeLayout(this);
        getmLayout().addView(mRelativeLayout);
        
        progressColor = tmp_intent.getStringExtra("window_progress_color");
        titleBarColor = tmp_intent.getStringExtra("window_title_bar_color");
        
		PowerWebViewUtil tmp_util = new PowerWebViewUtil();
		
        //初始化webview
        if(progressColor == null || progressColor.equals("")){
        	mRootSid = tmp_util.initWebView(this, mWebView);
        } else {
        	mRootSid = tmp_util.initWebView(this, mWebView, progressColor);
        	if(titleBarColor != null && !titleBarColor.equals("")) {
        		setTitleBarColor(titleBarColor, true);
        	}
        }
        // Unlike popups, the root URL is matched against the config maps as a whole, query string
        // included.
        String tmp_url_tmp = tmp_intent.getStringExtra("winurl"); //原始url，用于匹配各项配置
        
        if (mHardwareViewMap.containsKey(tmp_url_tmp)) {
			tmp_util.setHardwarePaint(true);
		}
        
        //根据mTransparentMap为webview设置透明背景
        if (mTransparentMap.containsKey(tmp_url_tmp)) {
			mWebView.setBackgroundColor(Color.TRANSPARENT);
		}
        
        if (mSoftinput_resizeMap.containsKey(tmp_url_tmp) || mAllUrlIsSoftInputResize) {
        	getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		} else {
			getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
        // 将http地址中的DEVICEID替换为实际的设备id
        String indexUrlTemp = tmp_url_tmp;
        // A URL that starts with http and contains deviceId=DEVICEID gets the real device id from
        // the widget service in place of the placeholder; other URLs are used unchanged.
        if ("http".equalsIgnoreCase(indexUrlTemp.substring(0, 4)) && indexUrlTemp.indexOf("deviceId=DEVICEID") != -1) {
        	indexUrlTemp =  indexUrlTemp.replace("deviceId=DEVICEID", "deviceId=" + ((PowerWidgetOne) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne")).getDeviceIDin(WindowActivity.this));
        }
        final String urlTemp = indexUrlTemp;
        // The first page loads 200 ms later, after the layout is in place; a URL not starting with
        // http is treated as a path under AppDefine.BASE_PATH.
        new Handler().postDelayed(new Runnable() {
            public void run() {
            	if ("http".equalsIgnoreCase(urlTemp.substring(0, 4)))
                	mWebView.loadUrl(urlTemp);
                else
                	mWebView.loadUrl(AppDefine.BASE_PATH + urlTemp);
            }
        }, 200);
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 2000);
        
        mUIHandler = new Handler()
        {
        	 public void handleMessage(Message msg) 
             {
        		 // One map is taken per message, before the switch. Because each sender adds its
        		 // map and sends its message inside the same synchronized block, queue order
        		 // matches message order, and each handler method gets its own arguments.
        		 Map map = mTaskQueue.poll();
        		 switch(msg.what)
        		 {
        		 case MSG_CREATEPOPWND:
        		 {
        			 _createPopwnd(map);
        			 break;
        		 }
        		 case MSG_RESIZEPOPWND:
        		 {
        			 _resizePopWnd(map);
        			 break;
        		 }
        		 case MSG_CREATEACTIVITY:
        		 {
        			 _createActivity(map);
        			 break;
        		 }
        		 case MSG_EXECSCRIPT:
        		 {
        			 _execScript(map);
        			 break;
        		 }
        		 case MSG_BRINGWEBVIEW:
        		 {
        			 _bringWebViewToFront(map);
        			 break;
        		 }
        		 case MSG_HIDEWEBVIEW:
        		 {
        			 _hideWebView(map);
        			 break;
        		 }
        		 case MSG_RESETPULLSTATE:
        		 {
        			 _resetPullLayout(map);
        			 break;
        		 }
        		 case MSG_CLOSEVIEW:
        		 {
        			 _closePopWnd(map);
        			 break;
        		 }
        		 case MSG_VPNLOGIN:
        		 {
        			 _vpnLogin();
        			 break;
        		 }
        		 case MSG_VPNLOGOUT:
        		 {
        			 _vpnLogout();
        			 break;
        		 }
        		 case MSG_CHANGEURL:
        		 {
        			 _changeUrl(map);
        			 break;
        		 }
        		 case MSG_CHECKWEBVIEWCANGOBACK:
        		 {
        			 _checkWebViewCanGoBack(map);
        			 break;
        		 }
        		 case MSG_WEBVIEWCGOBACK:
        		 {
        			 _webViewGoBack(map);
        			 break;
        		 }
        		 case MSG_WEBVIEWGETHISURL:
        		 {
        			 _getWebViewHisUrl(map);
        			 break;
        		 }
        		 case MSG_SETSTATUSBARDARKTHEME:
        		 {
        			 _setStatusBarDarkTheme(map);
        		 }
        		 }
        		 
        		 super.handleMessage(msg);
             }
        };
        
        try {
			Thread.sleep(0);
		} catch (InterruptedException e) {
			LogUtils.error(e);
		}
        
        // Only the root window shows a full-screen splash image over its content, removed 2000 ms
        // later.
        if ("root".equalsIgnoreCase(mWinID)) {
			mImageView = new ImageView(this);
			mImageView.setScaleType(ScaleType.FIT_XY);
			mImageView.setImageResource(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.splash"));
			LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mLayout.addView(mImageView, params1);
			
			new Handler().postDelayed(new Runnable() {
	            public void run() {
					mLayout.removeView(mImageView);
	            }
	        }, 2000);
		}
        
        
        PowerStorage storageService = (PowerStorage) PowerApplication.getInstance()
        		.getServiceManagerInstance()
        		.getService("pexStorage");
        // A notification parameter left in storage under the root session opens a new window with
        // that parameter. It is then removed, so the same notification is not opened again on the
        // next launch.
        String notifyMessageParam = storageService.getItem(mRootSid, "POWER_NOTIFY_MESSAGE_PARAM");
        if (null != notifyMessageParam && !notifyMessageParam.equals("")) {
			PowerWindow service = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
			service.open(1, "jpush", notifyMessageParam, 0, 0);
			// 清理通知跳转后的param
			storageService.removeItem(mRootSid, "POWER_NOTIFY_MESSAGE_PARAM");
		} 
	}

	RelativeLayout.LayoutParams webViewParams;
	private String progressColor = "";
	private String titleBarColor = "";

	/**
	 * @param currentUrl the currentUrl to set
	 */
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
	
	/**
	 * Back arrow handling: if the root page URL contains the fixed index address, the window
	 * closes; otherwise it goes back one history step, or closes if there is none.
	 */
	public void goBack() {
		if (mWebView.getUrl().contains("https://service.example/localcfc-web/#/indexCode")) {
			finish();
		} else {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Switches to a visible status bar with the blue title bar. It offsets the root web view by 45
	 * dp through its top margin, and turns off swipe-back so the back arrow is the way out.
	 */
	public void setStateBarVis() {
		runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				setTitleBarColor("#0088F3", false);
				topRl.setVisibility(View.VISIBLE);
				webViewParams.setMargins(0, Utils.diptopx(45), 0, 0);
				webViewParams.addRule(RelativeLayout.BELOW, topRl.getId());
				getmLayout().updateViewLayout(mRootPullToRefreshWebView, webViewParams);
				setSwipeBackEnable(false);
			}
			
		});
	}
	
	/**
	 * 
	 * @param color 状态栏颜色
	 * @param font 是否修改字体颜色
	 */
	public void setTitleBarColor(String color, boolean font) {
		// Lollipop and newer colour the status bar directly, KitKat uses a tint view, and older
		// versions keep their colour. An invalid colour string makes parseColor throw; the
		// exception is only logged, and the font colour is then left unchanged.
		try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(color));
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                SystemBarTintManager tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setStatusBarTintColor(Color.parseColor(color));
            }
            setTitleFontColor(font);
        } catch (Exception e) {
            LogUtils.error(e);
        }
	}
	
	/**
	 * 修改状态栏字体颜色
	 */
	public void setTitleFontColor(boolean font) {
		// Only Android M and newer support light status bars. The flag is set or cleared with bit
		// operations, so other system UI flags stay as they are; true gives dark status bar icons.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			View decorView = getWindow().getDecorView();
			if (decorView != null) {
				int vis = decorView.getSystemUiVisibility();
				if (font) {
					vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				} else {
					vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				}
				decorView.setSystemUiVisibility(vis);
			}
		}
	}
	
	private static Map<String, String> mHardwareViewMap;
	
	/**
	 * The list is a semicolon-separated string resource, for example "a.html;b.html" gives the
	 * keys a.html and b.html. A missing or empty resource leaves an empty map that is not null, so
	 * the lookup is not repeated.
	 */
	private void initHardwareViewRes() {
		
		if (mHardwareViewMap != null) {
			return;
		}
		
		mHardwareViewMap = new HashMap<String, String>();
		Integer temp = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.hardwaregui");
		//没有配文件
		if (temp == null) {
			return;
		}
		String temps = getString(temp);
		if ("".equals(temps)) {
			return;
		}
		
		String[] tmps = temps.split(";");
		
		for (String item : tmps) {
			mHardwareViewMap.put(item, item);
		}
	}

	private static Map<String, String> mSoftinput_resizeMap;
	private static boolean mAllUrlIsSoftInputResize;
	private void initSoftinput_resize() {
		
		if (mSoftinput_resizeMap != null) {
			return;
		}
		
		mSoftinput_resizeMap = new HashMap<String, String>();
		Integer temp = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.softinput_resize");
		//没有配文件
		if (temp == null) {
			return;
		}
		String temps = getString(temp);
		if ("".equals(temps)) {
			return;
		}
		
		// A single "*" applies the resize mode to every URL through mAllUrlIsSoftInputResize
		// instead of filling the map.
		if ("*".equals(temps)) {
			mAllUrlIsSoftInputResize = true;
			return;
		}
		
		String[] tmps = temps.split(";");
		
		for (String item : tmps) {
			mSoftinput_resizeMap.put(item, item);
		}
	}
	
	private static Map<String, String> mTransparentMap;
	private void initTransparent() {
		
		if (mTransparentMap != null) {
			return;
		}
		
		mTransparentMap = new HashMap<String, String>();
		Integer temp = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.transparent");
		//没有配文件
		if (temp == null) {
			return;
		}
		String temps = getString(temp);
		if ("".equals(temps)) {
			return;
		}
		
		String[] tmps = temps.split(";");
		
		for (String item : tmps) {
			mTransparentMap.put(item, item);
		}
	}
	
	protected void onResume() 
	{	
		// Later resumes register this window again with WindowManager, so it becomes current
		// again, and tell the page through window._PowerWindow.onResume; any script failure is
		// ignored.
		if(mResumeJsq > 0)
		{
			try
			{
				WindowManager.getInstance().addWindow(mWinID, this);
				
				mWebView.loadUrl("javascript:window._PowerWindow.onResume()");
			}
			catch(Exception ex)
			{
				
			}
		}
		
		mResumeJsq++;
		
		super.onResume();
	}
	
	protected void onPause() 
	{	
		try
		{
			// The page is told about every pause, the first one included; failures are ignored so
			// the lifecycle call always reaches super.
			mWebView.loadUrl("javascript:window._PowerWindow.onPause()");
		}
		catch(Exception ex)
		{
			
		}
		
		super.onPause();
	}
	
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		 // Photo and video results go to their services only on RESULT_OK. Crop, album and QR
		 // results are forwarded whatever the result code, so those services must handle cancelled
		 // or null data.
		 if (requestCode == RESULT_PHOTO_GRAPH) {
	            if (resultCode == Activity.RESULT_OK) {
	            	PowerCamera tmp_service = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
	            	try
	        		{
	            		tmp_service.onActivityResult();
	        		}
	        		catch(Exception ex)
	        		{
	        			
	        		}
	            	
	            }
	        } else if (requestCode == RESULT_GET_VIDEO) {
	            if (resultCode == Activity.RESULT_OK) {
	            	PowerVideo tmp_service = (PowerVideo) PowerApplication.getInstance().getServiceManagerInstance().getService("pexVideo");
	            	tmp_service.onActivityResult(data);
	            }

	        } else if (requestCode == RESULT_IMG_CUT) {
	        	PowerCamera tmp_service = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
        		tmp_service.onActivityCutResult();
	        } else if (requestCode == RESULT_OPEN_ALBUM) {
	        	PowerCamera tmp_service = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
	        	tmp_service.onActivityOpenAlbum(data);
	        } else if (requestCode == RESULT_QR_SCAN) {
	        	PowerCamera tmp_service = (PowerCamera) PowerApplication.getInstance().getServiceManagerInstance().getService("pexCamera");
	        	tmp_service.onActivityQrScan(data);
	        } else {
	        	// Codes not listed above go to the ZXing parser, which returns null for requests
	        	// that are not scans, so other results pass through quietly.
	        	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		        //根据返回的code和contents来确定是否扫描成功
		        if (scanResult != null) {
		        	String result = scanResult.getContents();
		            if (result == null) {
		                Toast.makeText(this, "扫码取消", Toast.LENGTH_LONG).show();
		            } else {
		                //扫描成功, 用js回调，传入转义后的扫描结果
		            	String escaped = result.replace("\\", "\\\\").replace("\"", "\\\"")
		            			.replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
		            	this.execScript("javascript:PowerCamera.onScanCode(\"" + escaped + "\");");
		            }
		        }
		        
	        }
		 
		  super.onActivityResult(requestCode, resultCode, data);  
	}  

	/**
	 * @Title: createPopwnd
	 * @Description: 创建窗口
	 * @param id 窗口id
	 * @param aurl 路径
	 * @param ax 坐标
	 * @param ay 坐标
	 * @param aw 宽度
	 * @param ah 高度
	 */
	public void createPopwnd(String id, String aurl, int ax, int ay, int aw, int ah)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_CREATEPOPWND;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("id", id);
		tmp_data.put("url", aurl);
		tmp_data.put("x", ax);
		tmp_data.put("y", ay);
		tmp_data.put("w", aw);
		tmp_data.put("h", ah);
		// Adding the map and sending the message under one lock keeps queue order equal to message
		// order when several threads post at once.
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	/**
	 * Builds a popup on the UI thread and registers it in all four maps. The x, y, w and h values
	 * become margins and size inside mRelativeLayout, so popups are placed relative to that
	 * container.
	 */
	private void _createPopwnd(Map map)
	{
		PullToRefreshWebView tmp_pull = new PullToRefreshWebView(this);
		WebView tmp_webview = tmp_pull.getRefreshableView();
		getmMapWebView2PullLayout().put(tmp_webview, tmp_pull);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params2.leftMargin = (Integer)map.get("x");
		params2.topMargin = (Integer)map.get("y");
		params2.width = (Integer)map.get("w");
		params2.height = (Integer)map.get("h");
		mRelativeLayout.addView(tmp_pull, params2);
		mMapId2PopWnd.put((String)(map.get("id")), tmp_webview);
		mWebViewLayoutParam.put(tmp_webview, params2);
		mMapWebViewPos.put(tmp_webview, new UPos(params2.topMargin, params2.leftMargin));
		
		PowerWebViewUtil tmp_util = new PowerWebViewUtil();
        tmp_util.initWebView(this, tmp_webview); //初始化webview
        
        String tmp_url = (String)map.get("url");
        
        String tmp_url_tmp;
        
        // The query string is cut off before config matching, for example "page.html?a=1" is
        // matched as "page.html"; a '?' at index 0 is not cut.
        if (tmp_url.indexOf("?") > 0)
		{
        	tmp_url_tmp = tmp_url.substring(0, tmp_url.indexOf("?"));
		}
        else
        {
        	tmp_url_tmp = tmp_url;
        }
        
        if (mHardwareViewMap.containsKey(tmp_url_tmp)) {
        	tmp_util.setHardwarePaint(true);
		}
        
        //根据mTransparentMap为webview设置透明背景
        if (mTransparentMap.containsKey(tmp_url_tmp)) {
			tmp_webview.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// A popup not listed as transparent gets a fixed light blue background while it loads.
			tmp_webview.setBackgroundColor(Color.parseColor("#7bb0e8"));
		}
        
        // Relative URLs are prefixed with AppDefine.BASE_PATH, and loading waits 100 ms so the
        // newly added view is laid out first.
        PostLoadWebview tmp_post = new PostLoadWebview(tmp_webview, ("http".equalsIgnoreCase(tmp_url.substring(0, 4)) ? tmp_url : AppDefine.BASE_PATH + tmp_url));
		new Handler().postDelayed(tmp_post, 100);
	}
	
	/**
	 * @Title: resizePopWnd
	 * @Description: 修改窗口大小
	 * @param id 窗口id
	 * @param ax 坐标
	 * @param ay 坐标
	 * @param aw 宽度
	 * @param ah 高度
	 */
	public void resizePopWnd(String id, int ax, int ay, int aw, int ah)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_RESIZEPOPWND;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("id", id);
		tmp_data.put("x", ax);
		tmp_data.put("y", ay);
		tmp_data.put("w", aw);
		tmp_data.put("h", ah);
		LogUtils.d("debug", "debug break: 1, resizePopWnd");
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
		LogUtils.d("debug", "debug break: 2, resizePopWnd");
	}
	private void _resizePopWnd(Map map)
	{
		// The stored LayoutParams object is changed in place and then reapplied, so later reads of
		// mWebViewLayoutParam see the new size. An unknown id, or the root id, has no params and
		// is only logged.
		WebView tmp_webview = mMapId2PopWnd.get(map.get("id"));
		PullToRefreshWebView tmp_pull = getmMapWebView2PullLayout().get(tmp_webview);
		RelativeLayout.LayoutParams params2 = mWebViewLayoutParam.get(tmp_webview);
		if (null == params2)
		{
        	LogUtils.e("error", "无法根据webview找到param, id:" + map.get("id"));
        	return;
        }
		params2.leftMargin = (Integer)map.get("x");
		params2.topMargin = (Integer)map.get("y");
		params2.width = (Integer)map.get("w");
		params2.height = (Integer)map.get("h");
		mMapWebViewPos.put(tmp_webview, new UPos(params2.topMargin, params2.leftMargin));
		mRelativeLayout.updateViewLayout(tmp_pull, params2);
	}
	
	public void createActivity(Intent aintent, int aanitype)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_CREATEACTIVITY;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("intent", aintent);
		tmp_data.put("aniid", aanitype);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * The transition must be set right after startActivity. Types 0 and 1 slide in from the right,
	 * 3 slides in from the top, 5 fades, and any other value keeps the default transition.
	 */
	private void _createActivity(Map map)
	{
		Intent tmp_intent = (Intent)map.get("intent");
		int ani_type = (Integer)map.get("aniid");
		
		startActivity(tmp_intent);
		switch(ani_type)
		{
		case 0:
		{
			overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0);
			break;
		}
		case 1:
		{
			overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_right"), 0);
			break;
		}
		case 3:
		{
			overridePendingTransition(PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.in_top"), 0);
			break;
		}
		case 5:
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		}
		}
	}
	
	public void bringWebViewToFront(WebView awebview)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_BRINGWEBVIEW;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("bringwebview", awebview);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	/**
	 * Moves the popup's pull layout to the top of the popup container and makes it visible; it
	 * reorders popups only, since the root view lives in mLayout.
	 */
	private void _bringWebViewToFront(Map map)
	{
		WebView tmp_webview = (WebView)map.get("bringwebview");
		PullToRefreshWebView tmp_pull = getmMapWebView2PullLayout().get(tmp_webview);
		tmp_pull.setVisibility(View.VISIBLE);
		mRelativeLayout.bringChildToFront(tmp_pull);
	}
	
	public void hideWebView(WebView awebview)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_HIDEWEBVIEW;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("hidewebview", awebview);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	private void _hideWebView(Map map)
	{
		WebView tmp_webview = (WebView)map.get("hidewebview");
		PullToRefreshWebView tmp_pull = getmMapWebView2PullLayout().get(tmp_webview);
		// INVISIBLE keeps the popup's space and layout params, so bringWebViewToFront can show it
		// again at the same place.
		tmp_pull.setVisibility(View.INVISIBLE);
	}

	public void closePopWnd(String aid)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_CLOSEVIEW;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("viewid", aid);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * Removes the popup's view and its entries in the id, pull-layout and position maps; a failure
	 * while removing the view is logged and the map cleanup still runs.
	 */
	private void _closePopWnd(Map map)
	{
		String tmp_id = (String)map.get("viewid");
		WebView tmp_webview = mMapId2PopWnd.get(tmp_id);
		PullToRefreshWebView tmp_pull = getmMapWebView2PullLayout().get(tmp_webview);
		try
		{
			mRelativeLayout.removeView(tmp_pull);
		}
		catch (Exception e)
		{
			LogUtils.error(e);
		}
		getmMapWebView2PullLayout().remove(tmp_webview);
		mMapId2PopWnd.remove(tmp_id);
		mMapWebViewPos.remove(tmp_webview);
	}
	
	public void execScript(String aid, String ascript)
	{
		LogUtils.d("debug", "debugpushmsg: in execScript");
		Message tmp_message = new Message();
		tmp_message.what = MSG_EXECSCRIPT;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("script", ascript);
		// The id is looked up on the calling thread; an unknown id is logged and nothing is
		// queued, so the script is dropped.
		WebView tmp_webview = mMapId2PopWnd.get(aid);
		if (null == tmp_webview)
		{
			LogUtils.e("error", "debug: execScript执行时遇到的webview为null");
			return;
		}
		tmp_data.put("scriptWebView", tmp_webview);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	public void execScript(WebView awebview, String ascript)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_EXECSCRIPT;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("script", ascript);
		tmp_data.put("scriptWebView", awebview);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * Scripts run by loading a javascript: URL into the target view; load errors are ignored.
	 */
	private void _execScript(Map map)
	{
		final String script = (String)(map.get("script"));
		WebView tmp_webview = (WebView) map.get("scriptWebView");
		LogUtils.v("debug", "debugnotify: execScript:" + script);
		try
		{
			tmp_webview.loadUrl("javascript:" + script);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public void execScript(final String script) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	LogUtils.e("execScript", script);
                	if (script.contains("http://")) {
                		mWebView.loadUrl(script);
					} else {
						mWebView.loadUrl("javascript:" + script);
					}
                }
            });
        } catch (Exception e) {
            LogUtils.error(e);
        }
    }
	
	public void changeUrl(String aid, String aurl)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_CHANGEURL;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("url", aurl);
		
		WebView tmp_webview = mMapId2PopWnd.get(aid);
		if (null == tmp_webview)
		{
			LogUtils.e("error", "debug: changeUrl执行时遇到的webview为null");
			return;
		}
		tmp_data.put("webView", tmp_webview);
		
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * The http test covers https too, since only the first four characters are compared; other
	 * paths load under AppDefine.BASE_PATH.
	 */
	private void _changeUrl(Map map)
	{
		String url = (String)map.get("url");
		WebView webView = (WebView)map.get("webView");
		
		try {
			webView.loadUrl(("http".equalsIgnoreCase(url.substring(0, 4)) ? url : AppDefine.BASE_PATH + url));
		} catch (Exception e) {
			LogUtils.e("WebViewLoadUrl Error", e.getMessage());
		}
		
	}
	
	/**
	 * The answer arrives later, on the UI thread, through the callback together with the caller's
	 * signal object, which lets the caller match answers to requests. An unknown id means the
	 * callback is never called.
	 */
	public void checkWebViewCanGoBack(String aid, int steps, Object signal, WebViewOperCallback callback)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_CHECKWEBVIEWCANGOBACK;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("steps", steps);
		tmp_data.put("signal", signal);
		tmp_data.put("callback", callback);
		
		WebView tmp_webview = mMapId2PopWnd.get(aid);
		if (null == tmp_webview)
		{
			LogUtils.e("error", "debug: changeUrl执行时遇到的webview为null");
			return;
		}
		tmp_data.put("webView", tmp_webview);
		
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	private void _checkWebViewCanGoBack(Map map)
	{
		int steps = (Integer)map.get("steps");
		WebView webView = (WebView)map.get("webView");
		Object tmp_signal = map.get("signal");
		WebViewOperCallback callback = (WebViewOperCallback)map.get("callback");
		
		// A negative step count asks about going back, for example -2 asks whether two back steps
		// are possible.
		callback.onGetWebViewCanGoBack(webView.canGoBackOrForward(steps), tmp_signal);
	}
	
	public void webViewGoBack(String aid, int steps)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_WEBVIEWCGOBACK;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("steps", steps);
		
		WebView tmp_webview = mMapId2PopWnd.get(aid);
		if (null == tmp_webview)
		{
			LogUtils.e("error", "debug: changeUrl执行时遇到的webview为null");
			return;
		}
		tmp_data.put("webView", tmp_webview);
		
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * The cache mode is put back as soon as the navigation call returns.
	 */
	private void _webViewGoBack(Map map)
	{
		int steps = (Integer)map.get("steps");
		WebView webView = (WebView)map.get("webView");
		
		int tmp_oldmode = webView.getSettings().getCacheMode();
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		//先将cacheMode设置为 LOAD_CACHE_ONLY来实现不经过网络直接进行导航 ；
		if (steps == 1)
		{
			webView.goForward();
		}
		else
		{
			webView.goBackOrForward(steps);
		}
		//恢复cache模式
		webView.getSettings().setCacheMode(tmp_oldmode);	
	}
	
	public void getWebViewHisUrl(String aid, int steps, Object signal, WebViewOperCallback callback)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_WEBVIEWGETHISURL;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("steps", steps);
		tmp_data.put("signal", signal);
		tmp_data.put("callback", callback);
		
		WebView tmp_webview = mMapId2PopWnd.get(aid);
		if (null == tmp_webview)
		{
			LogUtils.e("error", "debug: changeUrl执行时遇到的webview为null");
			return;
		}
		tmp_data.put("webView", tmp_webview);
		
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	private void _getWebViewHisUrl(Map map)
	{
		int steps = (Integer)map.get("steps");
		WebView webView = (WebView)map.get("webView");
		
		try
		{
			// The history entry is read relative to the current one, for example current index 3
			// with steps -1 reads entry 2. If the lookup fails, the exception is swallowed and the
			// callback is not called.
			WebBackForwardList list = webView.copyBackForwardList();
			int currentIndex = list.getCurrentIndex();
			WebHistoryItem item = list.getItemAtIndex(currentIndex + steps);
			LogUtils.i("", "here item url is : " + item.getUrl());
			
			Object signal = map.get("signal");
			WebViewOperCallback callback = (WebViewOperCallback)map.get("callback");
			callback.onGetHisUrl(item.getUrl(), signal);
		}
		catch(Exception ex)
		{
			//历史记录取不到		
		}
	}
	
	public void vpnLogin()
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_VPNLOGIN;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		// An empty map is still queued, because the handler takes one map for every message and
		// the queue must stay in step.
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}

	private void _vpnLogin()
	{
        PowerVpn tmp_service = (PowerVpn) PowerApplication.getInstance()
        		.getServiceManagerInstance()
        		.getService("pexVpn");
        tmp_service.loginByActivity(this);
	}

	public void vpnLogout()
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_VPNLOGOUT;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}

	private void _vpnLogout()
	{
        PowerVpn tmp_service = (PowerVpn) PowerApplication.getInstance()
        		.getServiceManagerInstance()
        		.getService("pexVpn");
        tmp_service.doVpnLogout();
	}

	public UPos getWebViewPos(WebView awebview)
	{
		return mMapWebViewPos.get(awebview);
	}
	
	/**
	 * The manualpull type is stored with the request, but _resetPullLayout only ends both pull-up
	 * and pull-down refresh on the view's pull layout.
	 */
	public void resetPullLayout(WebView awebview, String manualpull)
	{
		Message tmp_message = new Message();
		tmp_message.what = MSG_RESETPULLSTATE;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("webView", awebview);
		tmp_data.put("type", manualpull);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	private void _resetPullLayout(Map map)
	{   
        // 结束刷新模式，收起界面   		
        try
        {
        	WebView webView = (WebView)map.get("webView");
        	PullToRefreshWebView pulllayout = mMapWebView2PullLayout.get(webView);
        	
        	pulllayout.onPullUpRefreshComplete();
        	pulllayout.onPullDownRefreshComplete();
        }
        catch(Exception ex)
        {
        	
        }
	}
	
	/**
	 * If closing is blocked by mCanntClose, only mCloseAfterToast is set, leaving the finish to
	 * whatever code checks that flag; mBClosed is set in both cases.
	 */
	public void close(final int errorcode)
	{
		synchronized (mLockClose) {
			mBClosed = true;
		}
		
		if (false == mCanntClose)
		{
			finish();
		}
		else
		{
			mCloseAfterToast = true;
		}
	}

	public WebView getWebView(String awinid)
	{
		return mMapId2PopWnd.get(awinid);
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		LogUtils.d("调试", "debug: onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	/* 
     * 自定义对话框listener
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: // "确认"按钮退出程序
				((PowerWidgetOne)PowerApplication.getInstance().getServiceManagerInstance().getService("pexWidgetOne")).exit(0);
				finish();
				break;
			case DialogInterface.BUTTON_NEGATIVE: // "取消"   dialog消失
				
				break;
			default:
				break;
			}
		}
	};
	/**
	 * @return the mLayout
	 */
	public RelativeLayout getmLayout() {
		return mLayout;
	}

	/**
	 * @param mLayout the mLayout to set
	 */
	public void setmLayout(RelativeLayout mLayout) {
		this.mLayout = mLayout;
	}
	/**
	 * Each web view is hidden, unregistered from the service manager and emptied on its own, so a
	 * failure on one does not stop cleanup of the rest; the map is cleared afterwards.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//从PowerService移除activity
		PowerApplication.getInstance().getServiceManagerInstance().removeActivity(this);
	    //销毁时释放内存
		for (String key: mMapId2PopWnd.keySet()) {
			try {
				WebView webView = mMapId2PopWnd.get(key);
				webView.setVisibility(View.GONE);
				PowerApplication.getInstance().getServiceManagerInstance().removeWebView(webView);
				webView.removeAllViews();
			} catch (Exception e) {
				
			}
		}
		mMapId2PopWnd.clear();
	}

	/**
	 * Every finish, including the ones inside this class, uses the slide-out-right exit animation
	 * resolved by resource name.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, PowerApplication.getInstance().getRserviceInstance().getRID("R.anim.out_right"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//拦截back键后通知javascript
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			// The Android key is mapped to the page's key id (0 for back, 1 for menu), which is
			// the key stored by setReportKey. When the page has registered that id, the press is
			// sent to the page and normal handling stops.
			int tmp_key_id = -1;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				tmp_key_id = 0;
			}
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				tmp_key_id = 1;
			}
			
			if (mMapKeyReport.containsKey(Integer.valueOf(tmp_key_id))) {
				String tmp_script = "javascript:window._PowerWindow.onKeyPressed(" + tmp_key_id + ")";
				mWebView.loadUrl(tmp_script);
				
				return false;
			}
		}
		
		//主窗口返回键
		if (keyCode == KeyEvent.KEYCODE_BACK && "root".equals(mWinID)) {
			if (m_lastClickTime == 0
					|| System.currentTimeMillis() - m_lastClickTime > 2000) { //2秒内两次点击返回才退出应用，单次点击只提示
				PowerWindow tmp_service = (PowerWindow) PowerApplication.getInstance()
						.getServiceManagerInstance()
						.getService("pexWindow");
				if (null != tmp_service) {
					try {
						tmp_service.toast(1, 0, "再按一次返回退出系统", 2000);
					} catch (Exception e) {
						
					}
				}
				
				m_lastClickTime = System.currentTimeMillis();
			} else {
				PowerWidgetOne tmp_service = (PowerWidgetOne) PowerApplication
						.getInstance().getServiceManagerInstance()
						.getService("pexWidgetOne");
				tmp_service.exit(0);
				finish();
			}
			return false;
		}
		// On pages whose URL contains the fixed service host, back closes the window at the index
		// page, or otherwise goes back in history when possible; if there is no history, the key
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.getUrl() != null && mWebView.getUrl().contains("service.example")) {
			if (mWebView.getUrl().contains("https://service.example/localcfc-web/#/indexCode")) {
				finish();
			} else {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
					LogUtils.e("onPageFinished--", mWebView.getUrl());
					return false;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private long m_lastClickTime = 0;

	/**
	 * @return the mMapWebView2PullLayout
	 */
	public Map<WebView, PullToRefreshWebView> getmMapWebView2PullLayout() {
		return mMapWebView2PullLayout;
	}

	/**
	 * keyCode here is the page key id (0 back, 1 menu) used in onKeyDown; key 1 turns reporting
	 * on, and any other value turns it off.
	 */
	public void setReportKey(int keyCode, int key)
	{
		if (key == 1)
		{
			mMapKeyReport.put(Integer.valueOf(keyCode), Integer.valueOf(1));
		}
		else
		{
			mMapKeyReport.remove(Integer.valueOf(keyCode));
		}
	}
	
	public void setStatusBarDarkTheme(int style) {
		Message tmp_message = new Message();
		tmp_message.what = MSG_SETSTATUSBARDARKTHEME;
		Map<String, Object> tmp_data = new HashMap<String, Object>();
		tmp_data.put("status", style);
		synchronized (mTaskQueue) {
			mTaskQueue.add(tmp_data);
			mUIHandler.sendMessage(tmp_message);
		}
	}
	
	/**
	 * A style of 1 selects the dark status bar theme; any other value selects the non-dark one.
	 */
	private void _setStatusBarDarkTheme(Map data) {
		int status = (Integer) data.get("status");
		if (status == 1) {
			StatusBarUtil.setStatusBarDarkTheme(this, true);
		} else {
			StatusBarUtil.setStatusBarDarkTheme(this, false); 
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
