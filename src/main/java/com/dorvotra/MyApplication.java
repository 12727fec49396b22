/*
 * Application entry point for the app. On startup it runs the base class setup, records itself as
 * the static instance and initialises the shared image loader with default settings. It also
 * supplies the WeChat registration hook that the base class calls.
 */
package com.dorvotra;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.utils.LogUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyApplication extends PowerApplication{
    private static MyApplication instance;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public MyApplication(){

    }
    @Override
    public void onCreate() {
        // The base onCreate runs first, so its services and its possible call to initWx happen
        // before this class's own instance field is set.
        super.onCreate();
        instance = this;
        initImageloader();
    }
    public void initImageloader(){
        // The default configuration is built from this context, and the shared loader must be
        // initialised before anything displays an image through it.
        ImageLoaderConfiguration configuration=ImageLoaderConfiguration.createDefault(this);
        imageLoader.init(configuration);
    }

    @Override
    public void initWx() {
        LogUtils.d("initWx", "微信初始化");
        IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
        api.registerApp("WX_APP_ID_PLACEHOLDER");// 注册appid


    }
}
