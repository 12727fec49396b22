// Stand-in for PullToRefreshWebView (com.lee.pullrefresh), which is not served here: a layout
// holding its WebView. Nothing in the app sets a refresh listener, so no pull starts a refresh,
// and the refresh-complete calls have no refresh state to end.
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class PullToRefreshWebView extends FrameLayout {
    private final WebView mWebView;

    public PullToRefreshWebView(Context context) {
        super(context);
        mWebView = new WebView(context);
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getRefreshableView() {
        return mWebView;
    }

    public void onPullDownRefreshComplete() {
    }

    public void onPullUpRefreshComplete() {
    }
}
