/*
 * Exposes a share method to page scripts that takes an int and five strings and does nothing with
 * them.
 */
package com.dorvotra.xzsnrs.service;

import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.core.BaseService;

public class PowerWXShare extends BaseService {
    @JavascriptInterface
    public void share(int params1, String params2, String params3, String params4, String params5, String params6) {
    }
}
