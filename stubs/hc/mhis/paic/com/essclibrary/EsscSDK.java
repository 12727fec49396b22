// Stand-in for the e-social-security-card SDK, whose sign-in service is not served here: a session
// answers the request it was started with by a JSON result on the main thread, until closeSDK.
package hc.mhis.paic.com.essclibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import hc.mhis.paic.com.essclibrary.listener.ESSCCallBack;

public class EsscSDK {
    private static EsscSDK sInstance;
    private final String mBaseUrl;
    /** The open session's callback, null when closed. */
    private ESSCCallBack mSession;

    private EsscSDK(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public static void init(Context context, String baseUrl) {
        sInstance = new EsscSDK(baseUrl);
    }

    public static EsscSDK getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("EsscSDK.init was not called");
        }
        return sInstance;
    }

    /**
     * Opens a session. Its result takes the request's actionType when the request is a JSON object
     * that has one, else "001" (signed in); it also carries the base URL and the request.
     */
    public void startSdk(Context context, String request, final ESSCCallBack callback) {
        String actionType = null;
        try {
            actionType = JSON.parseObject(request).getString("actionType");
        } catch (RuntimeException notJsonObject) {
            // a plain sign-in request
        }
        final JSONObject result = new JSONObject(true);
        result.put("actionType", actionType == null ? "001" : actionType);
        result.put("baseUrl", mBaseUrl);
        result.put("request", request);
        mSession = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mSession == callback) {
                callback.onESSCResult(result.toJSONString());
            }
        });
    }

    public void closeSDK() {
        mSession = null;
    }

    public boolean isStarted() {
        return mSession != null;
    }
}
