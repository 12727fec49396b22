/*
 * Forwards page script log messages to LogUtils under the JAVASCRIPT tag, one method per level.
 * info and log both write at info level, so the two script calls look the same in the log.
 */
package com.dorvotra.powerapp.service;

import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.powerapp.utils.LogUtils;

public class PowerLog extends BaseService {
    @JavascriptInterface
    public void info(String msg) {
        LogUtils.i("JAVASCRIPT", msg);
    }

    @JavascriptInterface
    public void log(String msg) {
        LogUtils.i("JAVASCRIPT", msg);
    }

    @JavascriptInterface
    public void debug(String msg) {
        LogUtils.d("JAVASCRIPT", msg);
    }

    @JavascriptInterface
    public void warn(String msg) {
        LogUtils.w("JAVASCRIPT", msg);
    }

    @JavascriptInterface
    public void error(String msg) {
        LogUtils.e("JAVASCRIPT", msg);
    }
}
