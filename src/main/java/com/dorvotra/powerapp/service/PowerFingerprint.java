/*
 * Runs a fingerprint check for a page and reports each stage as a number to the page's
 * fingerCallBack script function. login remembers the calling activity and requests the
 * fingerprint permission, passing an explanation string. Once every permission is granted, it
 * picks a path by SDK level: the platform FingerprintManager from M up to below P, the
 * support-library FingerprintManagerCompat from P on, and an immediate 5 below M. Both scan paths
 * report the same codes: 0 error, 1 help, 2 success, 3 not matched, 4 nothing enrolled, 5 no
 * hardware or unsupported. cancel aborts the pending scan through the cancellation signal matching
 * that SDK branch, and sets a flag so the error that follows is not reported as 0.
 */
package com.dorvotra.powerapp.service;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.webkit.JavascriptInterface;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;
import com.dorvotra.powerapp.utils.PermissionInterceptor;
import com.dorvotra.yygljar.R;

import java.util.List;

public class PowerFingerprint extends BaseService {
    private CancellationSignal cancellationSignal;//Android 原生指纹的取消接口
    private android.support.v4.os.CancellationSignal cancellationSignalV4;//Android 兼容包指纹的取消接口
    /**
     * Activity of the latest login. Every callback script runs on this field, so a second login
     * also redirects results still coming from the first scan.
     */
    private WindowActivity mActivity;
    final String Tag = "Fingerprint";
    /**
     * Set by cancel and cleared by each login. It lets the error callbacks tell a requested cancel
     * from a real failure.
     */
    private boolean isCancelled = false;

    /**
     * 登录时打开指纹解锁
     */
    @JavascriptInterface
    public void login(int sid) {
        WindowActivity ac = (WindowActivity) getActivity(sid);
        // Fresh signals are made on every call, even before the null check below, so cancel always
        // acts on the most recent attempt. A signal that has been cancelled stays cancelled.
        cancellationSignal = new CancellationSignal();
        cancellationSignalV4 = new android.support.v4.os.CancellationSignal();
        // With no activity for this sid, nothing starts and no callback is sent.
        if (ac == null) return;
        isCancelled = false;
        mActivity = ac;
        LogUtils.e(Tag, "Fingerprint");
        //动态获取权限(指纹识别中默认需要USE_FINGERPRINT权限)
        String[] userFingerPermissions = new String[]{
                Manifest.permission.USE_FINGERPRINT,
        };//获取指纹权限
        // The request is asynchronous, so login returns before any scan starts. The interceptor is
        // given the permissionFingerprintExplain string.
        XXPermissions.with(mActivity)
                .permission(userFingerPermissions)
                .interceptor(new PermissionInterceptor().setMsgID(R.string.permissionFingerprintExplain))
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Only a full grant continues. A partial grant returns without a
                        // fingerCallBack, and so does a denial, since onDenied is not overridden
                        // here.
                        if (all) {
                            // API 23 to 27 uses the platform manager; from 28 the compat branch
                            // takes over.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                LogUtils.e(Tag, Build.VERSION.SDK_INT + "");
                                FingerprintManager fingerprintManager = mActivity.getSystemService(FingerprintManager.class);
                                // Hardware is checked before enrollment, so a device without a
                                // sensor reports 5 rather than 4.
                                if (fingerprintManager.isHardwareDetected()) {
                                    LogUtils.e(Tag, "硬件支持指纹");
                                    if (fingerprintManager.hasEnrolledFingerprints()) {
                                        // authenticate returns at once and the outcome arrives
                                        // only through the callback below. The null crypto object
                                        // means the scan only confirms that an enrolled finger
                                        // matched, with no key bound to it.
                                        LogUtils.e(Tag, "有录入指纹");
                                        /**
                                         * 开始指纹认证（1：加密对象，2：指纹设备取消，3：标志位，4：认证的回调函数，5：回调的承载）
                                         */
                                        fingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                                            @Override
                                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                                super.onAuthenticationError(errorCode, errString);
                                                // An error also follows a cancel() call, so code 0
                                                // is held back when the page itself asked to stop.
                                                if (!isCancelled) {
                                                    mActivity.execScript("fingerCallBack(0)");
                                                }
                                                LogUtils.e(Tag, "多次指纹密码验证错误后");

                                            }

                                            @Override
                                            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                                super.onAuthenticationHelp(helpCode, helpString);
                                                // Help messages are advisory and the scan keeps
                                                // running, so 1 may arrive several times before a
                                                // final result.
                                                mActivity.execScript("fingerCallBack(1)");
                                                LogUtils.e(Tag, "指纹验证失败，可再验，可能手指过脏，或者移动过快等原因。");
                                            }

                                            /**
                                             * 指纹识别成功之后提供的一个回调函数
                                             * @param result
                                             */
                                            @Override
                                            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                                super.onAuthenticationSucceeded(result);
                                                mActivity.execScript("fingerCallBack(2)");
                                                LogUtils.e(Tag, "指纹验证成功");
                                            }

                                            @Override
                                            public void onAuthenticationFailed() {
                                                super.onAuthenticationFailed();
                                                // An unmatched finger does not end the scan, so the
                                                // page may see 3 and still later get 2 or 0.
                                                mActivity.execScript("fingerCallBack(3)");
                                                LogUtils.e(Tag, "指纹验证失败，指纹识别失败，可再验，错误原因为：该指纹不是系统录入的指纹。");
                                            }
                                        }, null);
                                    } else {
                                        mActivity.execScript("fingerCallBack(4)");
                                        LogUtils.e(Tag, "没有录入指纹");
                                    }
                                } else {
                                    mActivity.execScript("fingerCallBack(5)");
                                    LogUtils.e(Tag, "硬件不支持指纹");
                                }
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                LogUtils.e(Tag, Build.VERSION.SDK_INT + "");
                                // Android P 及以上使用兼容包
                                FingerprintManagerCompat manager = FingerprintManagerCompat.from(mActivity);
                                if (manager.isHardwareDetected()) {
                                    LogUtils.e(Tag, "硬件支持指纹");
                                    if (manager.hasEnrolledFingerprints()) {
                                        LogUtils.e(Tag, "有录入指纹");
                                        /**
                                         * 开始指纹认证
                                         */
                                        manager.authenticate(null, 0, cancellationSignalV4, new FingerprintManagerCompat.AuthenticationCallback() {
                                            @Override
                                            public void onAuthenticationError(int errorCode, CharSequence errString) {
                                                super.onAuthenticationError(errorCode, errString);
                                                // Same rule as the platform branch: after cancel()
                                                // the error callback still fires, but code 0 is not
                                                // sent.
                                                if (!isCancelled) {
                                                    mActivity.execScript("fingerCallBack(0)");
                                                }
                                                LogUtils.e(Tag, "多次指纹密码验证错误后");
                                            }

                                            @Override
                                            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                                super.onAuthenticationHelp(helpCode, helpString);
                                                mActivity.execScript("fingerCallBack(1)");
                                                LogUtils.e(Tag, "指纹验证失败，可再验，可能手指过脏，或者移动过快等原因。");
                                            }

                                            /**
                                             * 指纹识别成功之后提供的一个回调函数
                                             * @param result
                                             */
                                            @Override
                                            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                                                super.onAuthenticationSucceeded(result);
                                                mActivity.execScript("fingerCallBack(2)");
                                                LogUtils.e(Tag, "指纹验证成功");
                                            }

                                            @Override
                                            public void onAuthenticationFailed() {
                                                super.onAuthenticationFailed();
                                                mActivity.execScript("fingerCallBack(3)");
                                                LogUtils.e(Tag, "指纹验证失败，指纹识别失败，可再验，错误原因为：该指纹不是系统录入的指纹。");
                                            }
                                        }, null);
                                    } else {
                                        mActivity.execScript("fingerCallBack(4)");
                                        LogUtils.e(Tag, "没有录入指纹");
                                    }
                                } else {
                                    mActivity.execScript("fingerCallBack(5)");
                                    LogUtils.e(Tag, "硬件不支持指纹");
                                }
                            } else {
                                // Below API 23 there is no fingerprint API, so the page gets the
                                // same 5 as for missing hardware.
                                mActivity.execScript("fingerCallBack(5)");
                                LogUtils.e(Tag, Build.VERSION.SDK_INT + "");

                            }
                        }
                    }
                });

    }

    /**
     * 指纹界面取消
     */
    @JavascriptInterface
    public void cancel() {
        // These SDK ranges match login's branches, so the signal cancelled is the one that branch
        // passed to authenticate. Below API 23 nothing is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (cancellationSignal != null) {
                LogUtils.e(Tag, "取消");
                // The flag is raised before cancel() so it is already set by the time the
                // resulting error callback checks it.
                isCancelled = true;
                cancellationSignal.cancel();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (cancellationSignalV4 != null) {
                isCancelled = true;
                LogUtils.e(Tag, "取消");
                cancellationSignalV4.cancel();
            }

        }

    }


}
