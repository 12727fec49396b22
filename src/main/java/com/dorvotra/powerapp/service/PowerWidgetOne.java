/*
 * Exposes device and system operations to JavaScript running in the app's web views. Each method
 * takes a sid, which getActivity resolves to the hosting activity; that activity then starts
 * intents or supplies a context. The operations cover notification status, settings, exit and
 * restart, storage paths, unzipping, APK install, a persisted device identifier, dialing, SMS,
 * URLs and a platform code. Several methods report back to script as "1"/"0" strings or 1/0 ints.
 */
package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.core.PowerAssetManager;
import com.dorvotra.powerapp.utils.LogUtils;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * 系统封装扩展，包括 安装应用等
 **/
public class PowerWidgetOne extends BaseService {
    /**
     * 获取通知开启状态
     *
     * @param sid
     * @return
     */
    @JavascriptInterface
    public String isPushEnabled(int sid) {
        // The boolean is mapped to "1" or "0" because the bridge hands results to script as
        // strings.
        boolean isOpened = NotificationsUtils.isNotificationEnabled(getActivity(sid));
        if (isOpened) {
            return "1";
        } else {
            return "0";
        }
    }

    /**
     * 打开系统设置界面
     *
     * @param sid
     * @return
     */
    @JavascriptInterface
    public String openSysSetting(int sid) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        getActivity(sid).startActivity(intent);
        return "1";
    }

    /**
     * 退出程序
     *
     * @param sid
     */
    @JavascriptInterface
    public void exit(int sid) {
        LogUtils.d("exit", "sid:" + sid);
        //需要把所有打开的Activity都关闭，才能退出程序
        List<Activity> activityList = PowerApplication.getInstance().getServiceManagerInstance().getAllActivity();
        LogUtils.d("exit-list", activityList.size() + "");
        for (Activity activity : activityList) {
            activity.finish();
        }
        // finish() only asks each activity to close, and System.exit(0) then ends the whole
        // process with exit status 0.
        System.exit(0);
    }

    /**
     * 获取基本数据路径
     *
     * @param sid
     * @return
     */
    @JavascriptInterface
    public String getBasePath(int sid, String subPath) {
        // The base directory is "dorvotra" under the external storage root. mkdir creates one
        // level only, and its result is ignored, so an already existing directory is fine.
        File storageRoot = Environment.getExternalStorageDirectory();
        File baseDir = new File(storageRoot, "dorvotra");
        baseDir.mkdir();

        File subDir = new File(baseDir, subPath);
        // A subPath resolving outside baseDir is rejected. For example, "../x" canonicalizes to a
        // sibling of baseDir and throws, while "logs" yields "<root>/dorvotra/logs/".
        if (!isWithin(baseDir, subDir)) {
            throw new IllegalArgumentException("subPath must stay inside the base directory");
        }
        subDir.mkdir();
        // The trailing separator lets script append a file name directly.
        return subDir.toString() + File.separator;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * keeps "/a/dorvotra2" from counting as inside "/a/dorvotra". Any IOException while resolving
     * counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getAppBasePath(int sid) {
        // Run mode 0 yields an empty path; any other mode returns the run directory
        // PowerAssetManager gives for the activity.
        if (AppDefine.getmRunMode() == 0) {
            return "";
        } else {
            return PowerAssetManager.getRunDir(getActivity(sid));
        }
    }

    @JavascriptInterface
    public int unzip(int sid, String src) {
        try {
            // Returns 1 when decompress completes and 0 on any exception, which is logged instead
            // of being passed to script.
            ZipUtils.decompress(src);
            return 1;
        } catch (Exception e) {
            LogUtils.error(e);
            return 0;
        }
    }

    @JavascriptInterface
    public void reboot(int sid) {
        Intent intent = getActivity(sid).getPackageManager().getLaunchIntentForPackage(getActivity(sid).getPackageName());
        // Relaunches the package's own launch intent. CLEAR_TOP clears activities above an
        // existing instance of the launch activity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity(sid).startActivity(intent);
    }

    @JavascriptInterface
    public void installApp(int sid, String filename) {
        WindowActivity activity = (WindowActivity) getActivity(sid);
        File file = new File(filename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24，使用FileProvider兼容安装apk
            LogUtils.e("----===========",PowerApplication.getInstance().getPackageName());
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // The content URI uses the authority "<package>.fileprovider", so a provider with that
            // authority must be declared for the file's location or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(PowerApplication.getInstance(), PowerApplication.getInstance().getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
        }
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public String getDeviceID(int sid) {
        return getDeviceIDin((WindowActivity) getActivity(sid));
    }

    /**
     * Returns the stored USER_DEVICE_ID if present. Otherwise it tries the telephony id and then
     * falls back to a random UUID. The chosen value is stored, so later calls return the same id.
     */
    public String getDeviceIDin(Context ctx) {
        PowerStorage storage = (PowerStorage) PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
        String deviceId = storage.getItemEx(ctx, "USER_DEVICE_ID");
        // " *" matches empty or all-space values and "[0]+" matches all-zero values such as
        // "000000000000000"; both send the code on to regenerate.
        if (deviceId != null && !deviceId.matches(" *") && !deviceId.matches("[0]+")) {
            return deviceId;
        }
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            deviceId = tm.getDeviceId();
            // Throwing moves null, blank and all-zero ids into the catch, alongside any exception
            // from getDeviceId itself, so each ends in the UUID fallback.
            if (deviceId == null)
                throw new Exception();
            deviceId = deviceId.trim();
            if ("".equals(deviceId) || deviceId.matches("[0]+"))
                throw new Exception();
        } catch (Exception e) {
            deviceId = UUID.randomUUID().toString();
        }
        storage.setItemEx(ctx, "USER_DEVICE_ID", deviceId);
        return deviceId;
    }

    @JavascriptInterface
    public void dial(int sid, String phonenum) {
        Uri uri = Uri.parse("tel:" + phonenum);
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, uri);
        getActivity(sid).startActivity(intent);
    }

    @JavascriptInterface
    public void sendSms(int sid, String destNumber, String content) {
        // An empty destination opens the messaging app with only the body set; otherwise an smsto:
        // URI addresses the recipient. In both cases the user sends the message.
        if ("".equals(destNumber)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", content);
            intent.setType("vnd.android-dir/mms-sms");
            getActivity(sid).startActivity(intent);
        } else {
            Uri uri = Uri.parse("smsto:" + destNumber);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", content);
            getActivity(sid).startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openUrl(int sid, String uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The string is parsed as given, and the system picks the app that handles its scheme for
        // ACTION_VIEW.
        Uri content_url = Uri.parse(uri);
        intent.setData(content_url);
        getActivity(sid).startActivity(intent);
    }

    @JavascriptInterface
    public void regPushUser(int sid, String alias) {
        WindowActivity activity = (WindowActivity) getActivity(sid);
        LogUtils.e("JPush", alias);

    }

    @JavascriptInterface
    public void unRegPushUser(int sid) {
        WindowActivity activity = (WindowActivity) getActivity(sid);

    }

    /**
     * 返回手机类型，本系统如果需要支持多平台，返回不同平台
     *
     * @param sid
     * @return
     */
    @JavascriptInterface
    public String getPlatform(int sid) {
        // The same "1" is returned for every sid and device.
        return "1";
    }

}
