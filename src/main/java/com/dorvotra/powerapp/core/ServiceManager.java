/*
 * Reads an XML resource in which each service tag's attributes are copied by reflection into a
 * ServiceBean and registered by id. Singleton beans are instantiated once at load time, while the
 * others get a new instance on every getService call. bindWebView gives each activity/WebView pair
 * a rising sid and adds every bean marked jscall="1" as a JavaScript interface named by its id.
 * init must run before getService or bindWebView can find any service, and loading happens once
 * per instance.
 */
package com.dorvotra.powerapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.utils.LogUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceManager {

	/**
	 * Set at the start of loadService, so even a parse that fails part-way is never retried.
	 */
	private boolean mbInited = false;

	private ConcurrentHashMap<String, BaseService> mMapService = new ConcurrentHashMap<String, BaseService>();
	/**
	 * Activity and WebView maps share the same sid keys, both filled by bindWebView.
	 */
	private ConcurrentHashMap<Integer, SwipeBackActivity> mMapSidActivity = new ConcurrentHashMap<Integer, SwipeBackActivity>();
	private ConcurrentHashMap<Integer, WebView> mMapSidWebView = new ConcurrentHashMap<Integer, WebView>();
	private ConcurrentHashMap<String, ServiceBean> mMapServiceBean = new ConcurrentHashMap<String, ServiceBean>();

	/**
	 * Last sid handed out; the first is 1.
	 */
	private int mSidSeq = 0;

	private Object mLockSidSeq = new Object();
	private Object mLockmMapSidActivity = new Object();

	public void init(int resService,Context context) {
		this.loadService(resService, context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public int bindWebView(SwipeBackActivity activity, WebView webview) {
		int sid = this.getNewSid();
		synchronized (this.mLockmMapSidActivity) {
			this.mMapSidActivity.put(sid, activity);
		}
		this.mMapSidWebView.put(sid, webview);
		Set<String> s = this.mMapServiceBean.keySet();
		for(String id:s){
			ServiceBean sb = this.mMapServiceBean.get(id);
			if("1".equals(sb.getJscall())){
				// Non-singleton services get a separate new instance for each WebView, because
				// getService creates one per call.
				webview.addJavascriptInterface(this.getService(id), id);
			}
		}
		return sid;
	}

	private synchronized void loadService(int resService,Context context){
		// A repeat call only logs and returns.
		if(this.mbInited){
			LogUtils.e(ServiceManager.class.getSimpleName(), "重复调用loadService，系统将忽略本次调用");
			return;
		}
		this.mbInited = true;
		XmlResourceParser parser = context.getResources().getXml(resService);
		int count = 0;
		try {
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG) {
					if (parser.getName().equals("service")) {
						Map<String, String> mr = new HashMap<String, String>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							// For example, id="pexStorage" classname="…" singleton="1" jscall="1"
							// gives four map entries keyed by attribute name.
							mr.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						ServiceBean sb = this.serviceFromMap(mr);
						if(this.initService(sb, context)){
							++count;
							LogUtils.d(ServiceManager.class.getSimpleName(), "初始化服务："+sb.getId()+"完毕");
						}
					} else if (parser.getEventType() == XmlResourceParser.END_TAG) {
						;
					} else if (parser.getEventType() == XmlResourceParser.TEXT) {
						;
					}
				}
				parser.next();
			}
		} catch (XmlPullParserException e) {
			LogUtils.error(e);
		} catch (IOException e) {
			LogUtils.error(e);
		}
		// Reached after either caught exception too, so the parser is closed.
		parser.close();
		LogUtils.d("初始化", "初始化service完毕，共加载："+count+" 个service");
	}

	private ServiceBean serviceFromMap(Map<String,String> map){
		// getFields sees only public fields, which is why ServiceBean's fields are public.
		// Attributes with no matching field are ignored, and fields with no attribute keep their
		// defaults.
		Field[] sField = ServiceBean.class.getFields();
		ServiceBean sb = new ServiceBean();
		for(Field f : sField){
			if(map.containsKey(f.getName())){
				String value = map.get(f.getName());
				try {
					f.set(sb, value);
				} catch (Exception e) {
					LogUtils.error(e);
					LogUtils.e("转换错误", "从配置中转换service对象错误");
				}
			}
		}
		return sb;
	}

	private boolean initService(ServiceBean bean,Context context){
		// A bean with an empty id or classname is not registered and does not count toward the
		// load total.
		if("".equals(bean.getId())){
			LogUtils.e("错误", "当前service未配置id:"+bean.toString());
			return false;
		}
		if("".equals(bean.getClassname())){
			LogUtils.e("错误", "当前service未配置classname:"+bean.toString());
			return false;
		}
		// Registered before instantiation, so if a singleton fails to construct its id still
		// resolves, and getService logs and returns null for it.
		this.mMapServiceBean.put(bean.getId(), bean);
		if("1".equals(bean.getSingleton())){
			try {
				Class<?> servClass = Class.forName(bean.getClassname());
				// newInstance needs an accessible no-argument constructor; a failure here is
				// logged and gives false.
				BaseService base = (BaseService) servClass.newInstance();
				this.mMapService.put(bean.getId(), base);
				return true;
			} catch (ClassNotFoundException e) {
				LogUtils.error(e);
				LogUtils.e(ServiceManager.class.getSimpleName(), "根据配置无法找到类："+bean.getClassname());
			} catch (Exception e) {
				LogUtils.error(e);
				LogUtils.e(ServiceManager.class.getSimpleName(), "根据配置创建service失败："+bean.getClassname());
			}

			return false;
		}else{
			// Non-singletons count as loaded without any instance being created.
			return true;
		}
	}

	public class ServiceBean {
		public String jscall;
		public String id = "";
		public String classname = "";
		/**
		 * Defaults to singleton unless the attribute says otherwise; jscall defaults to null,
		 * which is never equal to "1".
		 */
		public String singleton= "1";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getSingleton() {
			return singleton;
		}

		public void setSingleton(String singleton) {
			this.singleton = singleton;
		}

		public String getJscall() {
			return jscall;
		}

		public void setJscall(String jscall) {
			this.jscall = jscall;
		}

		public String toString(){
			// Gson renders the public fields as JSON for the error logs.
			return new Gson().toJson(this);
		}

		public String getClassname() {
			return classname;
		}

		public void setClassname(String classname) {
			this.classname = classname;
		}
	}

	private int getNewSid() {
		// Example: the first call returns 1, the next 2; the lock keeps concurrent binds from
		// sharing a sid.
		synchronized (this.mLockSidSeq) {
			++this.mSidSeq;
			return this.mSidSeq;
		}
	}

	public SwipeBackActivity getActivity(int sid) {
		synchronized (this.mLockmMapSidActivity) {
			return this.mMapSidActivity.get(sid);
		}
	}

	public List<Activity> getAllActivity(){
		List<Activity> result;
		synchronized (this.mLockmMapSidActivity) {
			// Returns a snapshot list, so later changes to the map do not affect it.
			result = new ArrayList<Activity>();
			Set<Integer> sids = this.mMapSidActivity.keySet();
			for(int sid : sids){
				result.add(this.mMapSidActivity.get(sid));
			}
		}
		return result;
	}

	public void removeAllActivity(){
		// Keeps only the activity at sid 1 and removes every other entry whose value differs from
		// it; the WebView map is left unchanged.
		WindowActivity topActivity = (WindowActivity) this.mMapSidActivity.get(1);
		synchronized (this.mLockmMapSidActivity) {
			Set<Integer> sids = this.mMapSidActivity.keySet();
			for(int sid : sids){
				if(this.mMapSidActivity.get(sid) != topActivity){
					this.mMapSidActivity.remove(sid);
				}
			}
		}

	}

	public WebView getWebView(int sid) {
		return this.mMapSidWebView.get(sid);
	}

	/**
	 * An unknown id and a singleton whose instance failed both return null.
	 */
	public BaseService getService(String key) {
		if (!this.mMapServiceBean.containsKey(key)) {
			LogUtils.e(ServiceManager.class.getSimpleName(), "获取ID为："+key+"的服务失败!");
			return null;
		}else{
			ServiceBean bean = this.mMapServiceBean.get(key);
			if("1".equals(bean.getSingleton())){
				if(!this.mMapService.containsKey(key)){
					LogUtils.e(ServiceManager.class.getSimpleName(), "获取ID为："+key+"的服务实例失败!");
					return null;
				}else{
					return this.mMapService.get(key);
				}
			}else{
				try {
					Class<?> servClass = Class.forName(bean.getClassname());
					return (BaseService) servClass.newInstance();
				} catch (ClassNotFoundException e) {
					LogUtils.error(e);
					LogUtils.e(ServiceManager.class.getSimpleName(), "根据配置无法找到类："+bean.getClassname());
				} catch (Exception e) {
					LogUtils.error(e);
					LogUtils.e(ServiceManager.class.getSimpleName(), "根据配置创建service失败："+bean.getClassname());
				}
			}
		}
		return null;
	}

	/**
	 * Matches by object identity and removes only the first entry that matches.
	 */
	public void removeActivity(Activity activity) {
		Set<Integer> siset = this.mMapSidActivity.keySet();
		for (Integer si : siset) {
			if (this.mMapSidActivity.get(si) == activity) {
				this.mMapSidActivity.remove(si);
				break;
			}
		}
	}

	public void removeWebView(WebView webview) {
		Set<Integer> siset = this.mMapSidWebView.keySet();
		for (Integer si : siset) {
			if (this.mMapSidWebView.get(si) == webview) {
				this.mMapSidWebView.remove(si);
				break;
			}
		}
	}

}
