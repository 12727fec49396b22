package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;

/**
 * Window calls for pages: open a new window, and toasts. While a toast that the window must wait
 * for is showing, the window's mCanntClose is set, and a close asked for meanwhile
 * (mCloseAfterToast) happens when the toast ends.
 */
public class PowerWindow extends BaseService {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mToastDialog = null;
    private WindowActivity mToastWindow = null;

    /**
     * Opens a WindowActivity with the given id and address through the asking window, with the
     * animation type of WindowActivity.createActivity.
     */
    @JavascriptInterface
    public void open(int sid, String winid, String url, int anitype, int reserved) {
        WindowActivity activity = (WindowActivity) getActivity(sid);
        Intent intent = new Intent(activity, WindowActivity.class);
        intent.putExtra("winid", winid);
        intent.putExtra("winurl", url);
        activity.createActivity(intent, anitype);
    }

    /**
     * A text toast. With canntClose 1 the window waits for the toast before it closes.
     */
    @JavascriptInterface
    public void toast(final int sid, final int canntClose, final String msg, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity(sid);
                Toast.makeText(activity != null ? activity : PowerApplication.getInstance(), msg,
                        duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                if (canntClose == 1 && activity instanceof WindowActivity) {
                    holdClose((WindowActivity) activity, duration);
                }
            }
        });
    }

    /**
     * A waiting toast over the activity until closeToast, or for duration ms when duration is
     * positive. A cancelable one that the user cancels tells the callback.
     */
    public void toast(int sid, Activity activity, boolean canntClose, boolean cancelable, int type,
            String msg, int duration, final ToastCancelCallback callback) {
        closeToast(sid);
        mToastDialog = new ProgressDialog(activity);
        mToastDialog.setMessage(msg);
        mToastDialog.setIndeterminate(true);
        mToastDialog.setCancelable(cancelable);
        mToastDialog.setCanceledOnTouchOutside(false);
        mToastDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mToastDialog = null;
                releaseClose();
                if (callback != null) {
                    callback.onCloseToast();
                }
            }
        });
        mToastDialog.show();
        if (canntClose && activity instanceof WindowActivity) {
            mToastWindow = (WindowActivity) activity;
            mToastWindow.mCanntClose = true;
        }
        if (duration > 0) {
            final ProgressDialog shown = mToastDialog;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shown == mToastDialog) {
                        closeToast(0);
                    }
                }
            }, duration);
        }
    }

    @JavascriptInterface
    public void closeToast(int sid) {
        if (mToastDialog != null) {
            final ProgressDialog dialog = mToastDialog;
            mToastDialog = null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
        releaseClose();
    }

    private void holdClose(final WindowActivity window, int duration) {
        window.mCanntClose = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                window.mCanntClose = false;
                if (window.mCloseAfterToast) {
                    window.close(0);
                }
            }
        }, duration);
    }

    private void releaseClose() {
        if (mToastWindow != null) {
            WindowActivity window = mToastWindow;
            mToastWindow = null;
            window.mCanntClose = false;
            if (window.mCloseAfterToast) {
                window.close(0);
            }
        }
    }
}
