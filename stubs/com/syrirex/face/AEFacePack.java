// Stand-in for the face SDK, whose camera and recognition are not served here: a recognition
// reports onStart and then onFinish(0, the parameters it was run with as JSON) on the main thread.
package com.syrirex.face;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public class AEFacePack {
    private static final AEFacePack INSTANCE = new AEFacePack();
    private boolean mInited;
    private AEFaceInterface mListener;
    private Bundle mParams = new Bundle();

    public static AEFacePack getInstance() {
        return INSTANCE;
    }

    public void AEYE_Init(Context context) {
        mInited = true;
    }

    public void AEYE_SetListener(AEFaceInterface listener) {
        mListener = listener;
    }

    public void AEYE_SetParameter(Bundle params) {
        mParams = new Bundle(params);
    }

    public void AEYE_BeginRecog(Context context) {
        if (!mInited || mListener == null) {
            throw new IllegalStateException("AEYE_Init and AEYE_SetListener come first");
        }
        final AEFaceInterface listener = mListener;
        Map<String, Object> values = new TreeMap<>();
        for (String key : mParams.keySet()) {
            values.put(key, mParams.get(key));
        }
        final String result = new JSONObject(values).toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(0, "start");
            listener.onFinish(0, result);
        });
    }

    /** Releases the SDK: AEYE_Init, the listener and the parameters are needed again. */
    public void AEYE_Destory(Context context) {
        mInited = false;
        mListener = null;
        mParams = new Bundle();
    }
}
