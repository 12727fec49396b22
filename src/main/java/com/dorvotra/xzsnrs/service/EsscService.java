/*
 * Lets a page start authentication through EsscSDK and receive its results. startSDK stores the
 * caller's sid and sets the SDK up on first use, by loading a native library and taking a base URL
 * from the JSON text. It then starts the SDK with that JSON, using this object as the callback,
 * and calls Biap's getImpowerLogin. onESSCResult closes the SDK for a fixed set of action types
 * and passes the escaped result to PowerEssc.onState in the page at the stored sid.
 */
package com.dorvotra.xzsnrs.service;

import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

import essclib.pingan.ai.request.biap.Biap;

import hc.mhis.paic.com.essclibrary.EsscSDK;
import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

public class EsscService extends BaseService implements ESSCCallBack {

    /**
     * Stays -1 until startSDK runs, and onESSCResult uses it to find the page's Activity and
     * WebView.
     */
    private int mCurrentSid = -1;
    static String TAG = "CALLBACK";
    private boolean sdkInit = false;

    @JavascriptInterface
    public void startSDK(int sid, String jsonStr) {
        mCurrentSid = sid;

        initSdk(jsonStr);
        //进行认证
        EsscSDK.getInstance().startSdk(getActivity(sid), jsonStr, this);
        //授权认证
        Biap.getInstance().getImpowerLogin();
    }

    /**
     * 初始化 SDK
     */
    private void initSdk(String jsonStr) {
        // Runs only once for each instance. sdkInit is set last, so if loading or init throws, the
        // flag stays false and the next startSDK tries again.
        if (false == sdkInit) {
            System.loadLibrary("nllvm1624117532");

            // Takes everything up to and including the first "gov.cn" (six chars). If "gov.cn"
            // starts at index 10, the first 16 chars are kept. If it is absent, indexOf returns -1
            // and the end index becomes 5.
            String baseUrl = jsonStr.substring(0, jsonStr.indexOf("gov.cn") + 6);
            EsscSDK.init(PowerApplication.getInstance(), baseUrl);

            sdkInit = true;
        }
    }

    @Override
    public void onESSCResult(String state) {
        LogUtils.e(TAG, "--------onResult--------" + state);
        JSONObject json = JSONObject.parseObject(state);
        String actionType = json.getString("actionType");
        // The SDK is closed for these seven action codes before the result is forwarded. For any
        // other code it stays open.
        if ("003".equals(actionType)
                || "002".equals(actionType)
                || "001".equals(actionType)
                || "009".equals(actionType)
                || "010".equals(actionType)
                || "011".equals(actionType)
                || "019".equals(actionType)) {
            EsscSDK.getInstance().closeSDK();//关闭SDK
        }
        ((WindowActivity) getActivity(mCurrentSid)).execScript(
                PowerApplication.getInstance()
                        .getServiceManagerInstance()
                        .getWebView(mCurrentSid),
                "javascript:PowerEssc.onState('" + escapeJs(state) + "');");
    }

    private static String escapeJs(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "+/=,.:_- ".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            }
        }
        return sb.toString();
    }
}
