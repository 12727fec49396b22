/*
 * Controls navigation for a WebView. A loading dialog stays up from page start to page finish.
 * Load errors are reported to Bugly and the page is sent to the error page named by
 * R.string.errpage. Clicked links either open an external app or load in the same WebView.
 */
package com.dorvotra.powerapp.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.service.PowerStorage;
import com.dorvotra.powerapp.utils.DialogUtils;
import com.dorvotra.powerapp.utils.LogUtils;
import com.tencent.bugly.crashreport.CrashReport;

@SuppressWarnings("deprecation")
public class PowerWebViewClient extends WebViewClient{

    private Activity mActivity = null;
    private WebView  mWebView  = null;
    private WebView mLastView = null;

    public PowerWebViewClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @SuppressWarnings("deprecation")
    public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                   SslError error) {

        // Keeps the default handling, which cancels the load on an SSL error.
        super.onReceivedSslError(view, handler, error);

    }


    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        DialogUtils.stopLoading();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        DialogUtils.showLoading(mActivity);
        LogUtils.e("onPageStarted",url);
    }

    @Override
    public void onReceivedError(WebView view, final int errorCode,
                                final String description, final String failingUrl) {

        CrashReport.postCatchedException(new Throwable("页面访问错误,url:"+failingUrl+" \n 错误码："+errorCode+" \n 描述："+description));

        view.stopLoading();
        // Blanking the body hides the failed content before the error page loads.
        view.loadUrl("javascript:document.body.innerHTML=''");
        
        Integer RID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.errpage");
        if (RID != null)
        {
	        // Nothing happens when the error page itself fails, which keeps it from reloading
	        // itself in a loop.
	        if (!failingUrl.equals( view.getContext().getString(RID)))
	        {
	        	PowerStorage storage = (PowerStorage) PowerApplication.getInstance().getServiceManagerInstance().getService("pexStorage");
	    		// Stores the failed URL under the key failingUrl in the pexStorage service before
	    		// the redirect.
	    		storage.setItem(0, "failingUrl", failingUrl);
	        	mLastView = view;
	        	// The error page loads 500 ms later, after the stop and the blanking script have
	        	// been issued.
	        	new Handler().postDelayed(new Runnable(){
		    	    public void run() {

		    	    	Integer RID = PowerApplication.getInstance().getRserviceInstance().getRID("R.string.errpage");

		    			String sError = mLastView.getContext().getString(RID);
		    	    	mLastView.loadUrl(AppDefine.BASE_PATH + sError);
		    	    }
	        	}, 500);
	        }
        }

        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		if (url == null)
		{
			return false;
		}

		try {
			
			// These schemes go through ACTION_VIEW to whatever app handles them.
			if (url.startsWith("weixin://") 
					|| url.startsWith("alipays://") 
					|| url.startsWith("mailto:") 
					|| url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				view.getContext().startActivity(intent);
				return true;
			}
			
			//其他url在WebView内加载
			view.loadUrl(url);
			// Returning true after loadUrl keeps every other URL in this WebView; if startActivity
			// throws, for example when no app handles the scheme, the catch loads the URL here as
			// well.
			return true;

		} catch (Exception e) {
			view.loadUrl(url);
			return true;
		}
	}
    
}
