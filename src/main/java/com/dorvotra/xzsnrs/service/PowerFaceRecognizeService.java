/*
 * Runs face liveness recognition through AEFacePack when a page asks for it, and returns the
 * outcome to that page. startRecognize stores the sid, each string argument and the page's
 * Activity in saveParam, then asks for camera permission. Only when all requested permissions are
 * granted does the callback read those values back, initialise AEFacePack, set this service as its
 * listener, apply a Bundle built by initParams and begin recognition. When AEFacePack calls
 * onFinish, the result goes to PowerFaceRecognize.onState in the page at mCurrentSid, and the SDK
 * is destroyed for that Activity.
 */
package com.dorvotra.xzsnrs.service;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.syrirex.face.AEFaceInterface;
import com.syrirex.face.AEFacePack;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;
import com.dorvotra.powerapp.utils.PermissionInterceptor;
import com.dorvotra.xzsnrs.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PowerFaceRecognizeService extends BaseService implements AEFaceInterface {
    /**
     * Sid of the latest startRecognize call; onFinish uses it to find the page. It is -1 before
     * any call.
     */
    private int mCurrentSid = -1;
    static String TAG = "PowerFaceRecognizeService";
    /**
     * Raw map that carries the latest call's arguments and Activity to the permission callback,
     * which runs later. A second call before the grant overwrites every entry, so the callback
     * uses the newest values. The "sid" entry is written but never read here.
     */
    private Map saveParam = new HashMap();

    @JavascriptInterface
    public void startRecognize(int sid, String cameraId, String voice, String fetchImageNum, String aliveMotionNum, String aliveLevel
            , String aliveFirstMotion, String continueFailDetectNum, String continueSuccessDetectNum
            , String qualitySwitch, String modelMutiAngleSwitch, String singleAliveMotionTime) {

        mCurrentSid = sid;
        saveParam.put("sid", sid);
        saveParam.put("cameraId", cameraId);
        saveParam.put("voice", voice);
        saveParam.put("fetchImageNum", fetchImageNum);
        saveParam.put("aliveMotionNum", aliveMotionNum);
        saveParam.put("aliveLevel", aliveLevel);
        saveParam.put("aliveFirstMotion", aliveFirstMotion);
        saveParam.put("continueFailDetectNum", continueFailDetectNum);
        saveParam.put("continueSuccessDetectNum", continueSuccessDetectNum);
        saveParam.put("qualitySwitch", qualitySwitch);
        saveParam.put("modelMutiAngleSwitch", modelMutiAngleSwitch);
        saveParam.put("singleAliveMotionTime", singleAliveMotionTime);
        saveParam.put("activity", getActivity(sid));

        // The interceptor shows the camera explanation string. Only onGranted is handled, so if
        // permission is refused, recognition never starts and the page gets no onState call.
        XXPermissions.with(getActivity(sid))
                .permission("android.permission.CAMERA")
                .interceptor(new PermissionInterceptor().setMsgID(R.string.permissionCameraExplain))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Recognition starts only when every requested permission was granted; a
                        // partial grant does nothing.
                        if (all) {
                            String ParamscameraId = (String) saveParam.get("cameraId");
                            String Paramsvoice = (String) saveParam.get("voice");
                            String ParamsfetchImageNum = (String) saveParam.get("fetchImageNum");
                            String ParamsaliveMotionNum = (String) saveParam.get("aliveMotionNum");
                            String ParamsaliveLevel = (String) saveParam.get("aliveLevel");
                            String ParamsaliveFirstMotion = (String) saveParam.get("aliveFirstMotion");
                            String ParamscontinueFailDetectNum = (String) saveParam.get("continueFailDetectNum");
                            String ParamscontinueSuccessDetectNum = (String) saveParam.get("continueSuccessDetectNum");
                            String ParamsqualitySwitch = (String) saveParam.get("qualitySwitch");
                            String ParamsmodelMutiAngleSwitch = (String) saveParam.get("modelMutiAngleSwitch");
                            String ParamssingleAliveMotionTime = (String) saveParam.get("singleAliveMotionTime");

                            Activity activity = (Activity) saveParam.get("activity");

                            // The SDK is initialised with the stored Activity, then given this
                            // listener and the settings, and only after that does AEYE_BeginRecog
                            // run.
                            AEFacePack.getInstance().AEYE_Init(activity);
                            //设置相机参数
                            Bundle params = initParams(ParamscameraId, Paramsvoice, ParamsaliveMotionNum, ParamsaliveLevel, ParamsaliveFirstMotion,
                                    ParamscontinueFailDetectNum, ParamscontinueSuccessDetectNum, ParamsfetchImageNum, ParamsqualitySwitch, ParamsmodelMutiAngleSwitch,
                                    ParamssingleAliveMotionTime);

                            AEFacePack.getInstance().AEYE_SetListener(PowerFaceRecognizeService.this);
                            AEFacePack.getInstance().AEYE_SetParameter(params);
                            AEFacePack.getInstance().AEYE_BeginRecog(activity);

                        }
                    }
                });

    }

    /**
     * The argument order differs from startRecognize: fetchImageNum comes after
     * continueSuccessDetectNum, and the caller follows this order. Each page value goes through
     * checkParam with an inclusive range and a default.
     */
    private Bundle initParams(String cameraId, String voice, String aliveMotionNum, String aliveLevel, String aliveFirstMotion,
                              String continueFailDetectNum, String continueSuccessDetectNum, String fetchImageNum, String qualitySwitch,
                              String modelMutiAngleSwitch, String singleAliveMotionTime) {
        Bundle params = new Bundle();
        // Examples: voice "0" gives 0, voice "abc" gives the default 1, and aliveMotionNum "8" is
        // outside 1 to 6 and gives 6.
        params.putInt("VoiceSwitch", this.checkParam(voice, 0, 1, 1));
        params.putInt("AliveMotionNum", this.checkParam(aliveMotionNum, 1, 6, 6));
        params.putInt("AliveLevel", this.checkParam(aliveLevel, 1, 3, 3));
        params.putInt("AliveFirstMotion", this.checkParam(aliveFirstMotion, 1, 6, 1));
        params.putInt("ContinueFailDetectNum", this.checkParam(continueFailDetectNum, 1, 10, 3));
        params.putInt("ContinueSuccessDetectNum", this.checkParam(continueSuccessDetectNum, 1, 10, 3));
        params.putInt("ModelMutiAngleSwitch", this.checkParam(modelMutiAngleSwitch, 0, 1, 0));
        // These keys are fixed and cannot be set from the page.
        params.putInt("AliveSwitch", 1);  //活体检测开关
        params.putInt("FetchImageNum", this.checkParam(fetchImageNum, 1, 5, 1));
        params.putInt("QualitySwitch", this.checkParam(qualitySwitch, 0, 1, 1));
        params.putInt("SingleAliveMotionTime", this.checkParam(singleAliveMotionTime, 1, 10, 6));
        params.putInt("ModelOverTime", 30);    // 活体检测超时
        params.putInt("ColorBottomBarBg", 0);  // 底边底色
        params.putInt("ColorTopBarBg", 0);   // 顶边底色
        params.putInt("ShowBackButton", 1);   // 是否显示返回按钮
        // Only cameraId "0" selects camera 0 and adds DecodeRotate 90. Any other text, including
        // null, selects camera 1 with no rotation key.
        int CAMERA = 1;
        if ("0".equals(cameraId)) {
            CAMERA = 0;
            params.putInt("DecodeRotate", 90);   //人脸算法矫正角度
        }
        params.putInt("CameraId", CAMERA);   //选择摄像头

        return params;
    }

    /**
     * Gives defaultValue when txt does not parse or falls outside min..max, both ends inclusive. A
     * null or " 5" throws NumberFormatException and gives the default. ("12", 1, 10, 3) parses to
     * 12, which is above 10, so the result is 3.
     */
    private int checkParam(String txt, int min, int max, int defaultValue) {
        int value;
        try {
            value = Integer.parseInt(txt);
        } catch (NumberFormatException ex) {
            value = defaultValue;
        }

        if (value < min || value > max) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * This SDK event, like onProcess and onPrompt, is not forwarded to the page.
     */
    @Override
    public void onStart(int i, String s) {

    }

    /**
     * 返回的数据
     */
    @Override
    public void onFinish(int value, String data) {
        ((WindowActivity) getActivity(mCurrentSid)).execScript(
                PowerApplication.getInstance()
                        .getServiceManagerInstance()
                        .getWebView(mCurrentSid),
                "javascript:PowerFaceRecognize.onState('" + value + "','" + escapeJs(data)
                        + "');");
        // Runs after the result script has been sent and logs the raw, unescaped data.
        LogUtils.e("value/data:", value + "','" + data);
        // The SDK is released for the stored page's Activity, so each new recognition relies on
        // the AEYE_Init in startRecognize's callback.
        AEFacePack.getInstance().AEYE_Destory(getActivity(mCurrentSid));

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

    @Override
    public void onProcess(int i, String s) {

    }

    @Override
    public void onPrompt(int i, String s) {

    }


}
