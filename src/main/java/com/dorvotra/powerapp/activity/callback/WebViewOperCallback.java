package com.dorvotra.powerapp.activity.callback;

/**
 * Answers of WindowActivity's web view queries, called on the UI thread with the caller's signal.
 */
public interface WebViewOperCallback {

	void onGetWebViewCanGoBack(boolean canGoBack, Object signal);

	void onGetHisUrl(String url, Object signal);
}
