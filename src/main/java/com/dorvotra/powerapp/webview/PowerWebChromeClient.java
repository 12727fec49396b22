/*
 * Handles page-side events for one WebView inside an Activity. JavaScript alert and confirm calls
 * become native dialogs. For http and https pages, load progress drives a thin colored bar at the
 * top of the WebView and a loading toast from the pexWindow service. This object is also that
 * toast's cancel callback: when the toast is closed, it adds a reload banner whose close, reload
 * and menu buttons come back through onClick. The bar and the banner are each built lazily and
 * kept in fields, so they are reused.
 */
package com.dorvotra.powerapp.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.service.PowerWindow;
import com.dorvotra.powerapp.service.toast.ToastCancelCallback;
import com.dorvotra.powerapp.service.toast.WebReloadView;
import com.dorvotra.powerapp.utils.LogUtils;

public class PowerWebChromeClient extends WebChromeClient implements ToastCancelCallback, View.OnClickListener {

    private Activity mActivity = null;
    private WebView mWebView = null;
    private ProgressBar progressbar = null;
    private WebReloadView webReloadView = null;

    /**
     * Default bar color as an ARGB hex string, parsed by Color.parseColor when the bar is first
     * built; the three-argument constructor replaces it.
     */
    private String mColorString = "#cc33b5e5";

    public PowerWebChromeClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    public PowerWebChromeClient(Activity activity, WebView webView , String colorString)
    {
        mActivity = activity;
        mWebView = webView;
        mColorString = colorString;
        LogUtils.e("Color","PowerWebChromeClient:"+mColorString);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             final JsResult result) {

        // Returning true below makes the page wait for result.confirm, and since the dialog is not
        // cancelable, its single button is the only way to send that result.
        new AlertDialog.Builder(mActivity)
                .setTitle("信息提示")
                .setMessage(message)
                .setCancelable(false)
                .setIcon(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher"))
                .setPositiveButton(
                        "确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.confirm();
                            }
                        })

                .create().show();
        return true;

    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               final JsResult result) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(PowerApplication.getInstance().getRserviceInstance().getRID("R.drawable.ic_launcher"));
        // The message is shown as the dialog title; no message body is set.
        builder.setTitle(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.confirm();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result.cancel();
            }
        });
        builder.create().show();

        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {

        // Prompts keep the default WebChromeClient handling.
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }


    @Override
    public void onProgressChanged(WebView view, int newProgress) {


        String url = view.getUrl();
        LogUtils.d("DEBUG PROGRESS","progress:"+newProgress+",url:"+url);
        // The toast and the bar are only used for URLs whose first four characters read http in
        // any case, which covers https too.
        if (url != null && !"".equals(url))
        {
            if("http".equalsIgnoreCase(url.substring(0,4)))
            {
                // Progress 0 opens the loading toast with id 0 and passes this object as its
                // cancel callback; this is how onCloseToast is reached.
                if(newProgress == 0) {
                    PowerWindow powerWindow = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");
                    powerWindow.toast(0, mActivity, false, true, 1, "正在加载...", 0, this);

                }else if(newProgress == 100)
                {
                    PowerWindow powerWindow = (PowerWindow) PowerApplication.getInstance().getServiceManagerInstance().getService("pexWindow");

                    // Any exception from closing the toast is swallowed so the bar still gets
                    // updated.
                    if(powerWindow != null)
                    {
                        try {
                            powerWindow.closeToast(0);
                        }catch (Exception e)
                        {

                        }

                    }
                }
                // Built once per client on the first http progress event and added as a child of
                // the WebView: full width, 6 pixels tall, pinned to the top left.
                if(progressbar == null)
                {
                    progressbar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyleHorizontal);

                    LogUtils.e("Color","progressbar:"+mColorString);
                    // A ClipDrawable with left gravity and horizontal clipping shows a share of
                    // the color equal to the progress level, so the bar fills from the left.
                    ClipDrawable drawable =new ClipDrawable(
                            new ColorDrawable(Color.parseColor(mColorString)),
                            Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    progressbar.setProgressDrawable(drawable);

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            6);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    progressbar.setLayoutParams(layoutParams);
                    view.addView(progressbar);

                }
                // At 100 the bar is hidden; a later value below 100 makes it visible again before
                // the value is set, so a new load at 10 shows a bar filled to one tenth.
                if(newProgress == 100){

                    progressbar.setVisibility(View.GONE);//加载完网页进度条消失

                }else{

                    if(progressbar.getVisibility() == View.GONE){
                        progressbar.setVisibility(View.VISIBLE);
                    }

                    progressbar.setProgress(newProgress);
                }

            }
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onCloseToast() {
        // A banner is only built when none is attached, so closing the toast again does not stack
        // banners.
        if(webReloadView == null)
        {
            webReloadView = new WebReloadView(mActivity);
            // The banner spans the WebView's width at 120 pixels tall, pinned to the top left like
            // the progress bar.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    120);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            webReloadView.setLayoutParams(layoutParams);
            mWebView.addView(webReloadView);

            // Each button is looked up by resource name, and a listener is only attached if the id
            // resolves.
            Integer viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1");
            if (viewId != null)
            {
                ImageButton closeBtn = (ImageButton) webReloadView.findViewById(viewId);
                closeBtn.setOnClickListener(this);
            }

            viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.txt_reload");
            if (viewId != null)
            {
                TextView reloadBtn = (TextView) webReloadView.findViewById(viewId);
                reloadBtn.setOnClickListener(this);
            }

            viewId = PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton2");
            if (viewId != null)
            {
                ImageButton menuBtn = (ImageButton) webReloadView.findViewById(viewId);
                menuBtn.setOnClickListener(this);
            }

        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by comparing the view id with the same resource lookups that were
        // used to wire them.
        if(view.getId() == PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton1"))
        {
            mWebView.removeView(webReloadView);
            webReloadView = null;
        }
        else if(view.getId() == PowerApplication.getInstance().getRserviceInstance().getRID("R.id.txt_reload"))
        {
            // Reloads the current URL and removes the banner; setting the field to null lets the
            // next toast close build a new one.
            mWebView.loadUrl(mWebView.getUrl());
            mWebView.removeView(webReloadView);
            webReloadView = null;
        }
        else if(view.getId() == PowerApplication.getInstance().getRserviceInstance().getRID("R.id.imageButton2"))
        {
            ((WindowActivity)mActivity).close(-1);
        }
    }
}
