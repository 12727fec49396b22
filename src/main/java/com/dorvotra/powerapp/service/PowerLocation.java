/*
 * Streams the device location to a page script while location is switched on. openLocation stops
 * any earlier client and remembers the window id and JS function name. It then starts a Baidu
 * LocationClient in high-accuracy mode with GCJ-02 coordinates, addresses and a 5-second scan
 * interval, with this class registered as its listener. Each fix becomes a call funcName(lat, lng,
 * 'address', 'city', 'cityCode') on that window's WebView until closeLocation stops the client.
 * Only one page receives updates at a time, since the sid and function name are single fields.
 */
package com.dorvotra.powerapp.service;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

public class PowerLocation  extends BaseService implements BDLocationListener {
    private boolean mBopened = false;

    public LocationClient mLocationClient = null;
    private int mSid = -1;
    private String functionName ="";
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        // -1 means openLocation has not run yet, so there is no window to report to.
        if(mSid == -1)return;
        LogUtils.i("","city is :"+ bdLocation.getCity());
        WindowActivity ac = (WindowActivity)getActivity(mSid);
        if(ac == null)return;
        WebView webView = PowerApplication.getInstance().getServiceManagerInstance().getWebView(mSid);
        if(webView == null)return;
        // Coordinates go in as bare numbers and the text fields go inside single quotes; a null
        // address or city becomes the text null inside the quotes.
        String js = "javascript:"+functionName+"("+bdLocation.getLatitude()+","+bdLocation.getLongitude()+",'"+bdLocation.getAddrStr()+"','"+bdLocation.getCity()+"','"+bdLocation.getCityCode()+"');";
        ac.execScript(webView, js);
    }
    /**
     *  打开定位功能，并每隔若干秒返回定位地址(默认5秒更新一次)
     * @param sid 窗口id
     * @param funcName 需要返回定位地址的js函数名称
     */
    @JavascriptInterface
    public void openLocation(int sid, String funcName){
        // Reopening stops the running client first, so only the new client keeps delivering fixes.
        if(mBopened) closeLocation(sid);
        mSid = sid;
        this.functionName = funcName;
        LocationClientOption optionClient = new LocationClientOption();
        //设置高精度定位模式
        // Hight_Accuracy高精度定位模式：同时使用网络定位（速度快）和GPS定位（精度高），系统会选择精度更高的定位结果进行返回。
// 适用于对定位结果的要求比较高的场合，这样的定位方式最容易取到用户的真实地址。
// 但是这种定位模式下GPS也会一直开启，比较耗电。
        optionClient.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置坐标类型
        optionClient.setCoorType("gcj02");
        //设置是否需要地址信息，默认为无地址
        optionClient.setIsNeedAddress(true);
        //设置扫描间隔，单位是毫秒 当<1000(1s)时，定时定位无效
        optionClient.setScanSpan(5000);
        mLocationClient = new LocationClient(getActivity(sid));

        mLocationClient.setLocOption(optionClient);
        //注册监听函数
        mLocationClient.registerLocationListener(this);
        mLocationClient.start();
        mBopened = true;
    }

    @JavascriptInterface
    public void closeLocation(int sid) {
        if (mBopened)
        {
            mLocationClient.stop();
            mBopened = false;
        }
    }
}
