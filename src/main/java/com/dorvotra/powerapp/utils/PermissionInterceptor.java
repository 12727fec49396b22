/*
 * Intercepts permission requests made through XXPermissions and shows a rationale popup that
 * cannot be dismissed, with text from the string resource msgID, until results come back. Callers
 * must set msgID first, because both the popup and the failure hint look it up. Grants and denials
 * are passed on to the callback. A permanent denial then opens a popup that sends the user to the
 * system permission page, and that popup comes back for as long as any permission stays denied.
 */
package com.dorvotra.powerapp.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.OnPermissionPageCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.PermissionFragment;
import com.hjq.permissions.XXPermissions;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.dorvotra.powerapp.popup.PermissionsFailTip;
import com.dorvotra.powerapp.popup.PermissionsTipPopup;

import java.util.ArrayList;
import java.util.List;

public class PermissionInterceptor implements IPermissionInterceptor {
    /**
     * Popup from the latest requestPermissions call; each request replaces it, and a grant or a
     * denial dismisses it.
     */
    private BasePopupView popupView;
    private int msgID;

    public PermissionInterceptor setMsgID(int msgID){
        this.msgID = msgID;
        return this;
    }

    @Override
    public void requestPermissions(Activity activity, List<String> allPermissions, OnPermissionCallback callback) {
        // The request starts before the popup is shown, and the permission list is copied into a
        // new ArrayList for the fragment.
        PermissionFragment.beginRequest(activity, new ArrayList<>(allPermissions), this, callback);
        popupView = new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asCustom(new PermissionsTipPopup(activity,activity.getResources().getString(msgID))).show();
    }

    @Override
    public void grantedPermissions(Activity activity, final List<String> allPermissions, List<String> grantedPermissions, boolean all, OnPermissionCallback callback) {
        // With no callback this returns before the dismiss below, so the rationale popup stays
        // open.
        if (callback == null) {
            return;
        }
        LogUtils.d("grantedPermissions", "true");
        if (popupView != null) {
            popupView.dismiss();
        }
        callback.onGranted(grantedPermissions, all);
    }

    @Override
    public void deniedPermissions(Activity activity, final List<String> allPermissions, final List<String> deniedPermissions, boolean never, final OnPermissionCallback callback) {

        // Unlike the grant path, the popup here is dismissed even when there is no callback.
        if (callback != null) {
            callback.onDenied(deniedPermissions, never);
        }

        if (popupView != null) {
            popupView.dismiss();
        }

        if (never) {
            // A permanent denial of only ACCESS_MEDIA_LOCATION shows a toast instead of the
            // settings dialog.
            if (deniedPermissions.size() == 1 && Permission.ACCESS_MEDIA_LOCATION.equals(deniedPermissions.get(0))) {
                Toast.makeText(activity, "获取媒体位置权限失败\n请清除应用数据后重试", Toast.LENGTH_LONG).show();
                return;
            }
            showPermissionSettingDialog(activity, allPermissions, deniedPermissions, callback);
        }
        else {
            // A temporary denial of only background location shows a toast that asks for the
            // always-allow choice; any other temporary denial shows nothing.
            if (deniedPermissions.size() == 1 && Permission.ACCESS_BACKGROUND_LOCATION.equals(deniedPermissions.get(0))) {
                Toast.makeText(activity, "获取后台定位权限失败，\n请您选择《始终允许》", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * 显示授权对话框
     */
    private void showPermissionSettingDialog(final Activity activity, final List<String> allPermissions, final List<String> deniedPermissions, final OnPermissionCallback callback) {
        // The dialog is skipped when the activity is gone; isDestroyed is only checked on API 17
        // and up, where it exists.
        if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return;
        }
        new XPopup.Builder(activity)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asCustom(new PermissionsFailTip(activity, getPermissionHint(activity, deniedPermissions), new PermissionsFailTip.Click(){
                    @Override
                    public void onClick() {
                        XXPermissions.startPermissionActivity(activity, deniedPermissions, new OnPermissionPageCallback() {
                            @Override
                            public void onGranted() {
                                if (callback == null) {
                                    return;
                                }

                                 // Reports the whole requested list as granted, with all set to
                                 // true.
                                 callback.onGranted(allPermissions, true);
                            }

                            @Override
                            public void onDenied() {
                                // 失败后继续弹窗
                                List<String> deniedPermissionX = XXPermissions.getDenied(activity, allPermissions);
                                // Works out which permissions are still denied and shows the
                                // dialog again, so it keeps reappearing until all are granted or
                                // the activity is finishing.
                                showPermissionSettingDialog(activity, allPermissions, deniedPermissionX, callback);
                            }
                        });
                    }
                })).show();
    }

    private String getPermissionHint(Context context, List<String> deniedPermissions) {
        // Both branches build the same text, so the denied list never changes the hint.
        if (deniedPermissions == null || deniedPermissions.isEmpty()) {
            return "获取权限失败，请手动授予权限。\n权限说明："+context.getString(msgID);
        }

        return "获取权限失败，请手动授予权限。\n权限说明："+context.getString(msgID);
    }

}
