package com.dorvotra.powerapp.activity;

import android.webkit.WebView;

/**
 * Loads a pop window's address once the window has been added to the layout.
 */
public class PostLoadWebview implements Runnable {

	private WebView mWebView;
	private String mUrl;

	public PostLoadWebview(WebView webView, String url) {
		mWebView = webView;
		mUrl = url;
	}

	@Override
	public void run() {
		mWebView.loadUrl(mUrl);
	}
}
