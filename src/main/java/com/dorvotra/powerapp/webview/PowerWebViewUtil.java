/*
 * Sets up a WebView for a WindowActivity: it installs the chrome and view clients, sets
 * JavaScript, zoom, storage and cache options, and registers itself as the JavaScript object
 * PowerInit. It then binds the WebView to the service manager and keeps the id that comes back.
 * Both initWebView methods return that id, and a page can get it by calling powerInit.
 */
package com.dorvotra.powerapp.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;

@SuppressWarnings("deprecation")
public class PowerWebViewUtil {

    private WindowActivity mActivity = null;
    private WebView mWebView = null;
    /**
     * Id from bindWebView; it stays -1 until init has run.
     */
    private int mSid = -1;

    public int initWebView(Activity activity, WebView webView) {
        mWebView = webView;
        mWebView.setWebChromeClient(new PowerWebChromeClient(activity, webView));
        return init (activity,webView);

    }
    /**
     * Same as the two-argument form, but passes a progress-bar color to the chrome client.
     */
    public int initWebView(Activity activity, WebView webView, String colorString) {
        mWebView = webView;
        mWebView.setWebChromeClient(new PowerWebChromeClient(activity, webView, colorString));
        return init (activity,webView);

    }

    private int init(Activity activity, WebView webView)
    {
        // The cast throws ClassCastException unless the activity is a WindowActivity.
        mActivity = (WindowActivity)activity;

        boolean bLongClickEnabled = false;

        // Puts the WebView on a software layer.
        setHardwarePaint(false);
        mWebView.setWebViewClient(new PowerWebViewClient(activity, webView));

        // 允许使用javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // 设置默认编码 ，避免中文乱码
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // 设置文字大小正常
        mWebView.getSettings().setTextZoom(100);

        // 设置密码不被保存
        mWebView.getSettings().setSavePassword(false);

        // 在5.0以上按浏览器的方式加载http和https混合的页面: 图片等可加载, http脚本不加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 开启本地storage存储
        mWebView.getSettings().setDomStorageEnabled(true);
        String app_cache_path = (activity.getApplicationContext().getCacheDir().getAbsolutePath());
        //开启本地File存储
        mWebView.getSettings().setAllowFileAccess(true);
        //开启缓存
        mWebView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT);

        // Lets page scripts call window.PowerInit.powerInit().
        mWebView.addJavascriptInterface(this, "PowerInit");
        // Removes interface objects that some older WebView versions register by default.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");
        mWebView.setVerticalScrollBarEnabled(false);
        Integer RID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.longclick");
        // Long-press stays enabled only when R.string.longclick resolves and equals "1"; otherwise
        // the listener below consumes every long click.
        if(RID != null && "1".equals(activity.getString(RID)))
        {
            bLongClickEnabled = true;
        }

        if(!bLongClickEnabled)
        {
            mWebView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    return true; // 禁用长按选择文字
                }
            });
        }

        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                int action = motionEvent.getAction();
                // On down and up events the WebView asks for focus if it lacks it; returning false
                // still lets the WebView handle the touch itself.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }

                return false;
            }
        });
        mSid = PowerApplication.getInstance().getServiceManagerInstance().bindWebView(mActivity, mWebView);
        return mSid;

    }

    public void setHardwarePaint(final boolean enabled) {

        // setLayerType exists only from API 11, and any exception it throws is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        try {
            _setHardwarePaint(enabled);
        } catch (Exception e) {

        }

    }

    @SuppressLint("NewApi")
    private void _setHardwarePaint(final boolean enabled) {
        mWebView.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    @JavascriptInterface
    public int powerInit() {
        // Returns the id to the page at once and posts the pexOnload call through a Handler, so it
        // runs later instead of inside this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mActivity.execScript(mWebView, "javascript:window.pexOnload()");
            }
        });

        return mSid;
    }

    public int getSid() {
        return mSid;
    }
}
