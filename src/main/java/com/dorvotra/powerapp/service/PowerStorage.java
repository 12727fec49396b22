package com.dorvotra.powerapp.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.core.BaseService;

/**
 * Key-value storage for pages and the shell. Items are shared by every sid; the sid argument only
 * follows the bridge's calling convention.
 */
public class PowerStorage extends BaseService {

    private static final String PREFS_NAME = "PowerStorage";
    private Context mContext = null;

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs(Context context) {
        if (context == null) {
            context = mContext != null ? mContext : PowerApplication.getInstance();
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getItem(int sid, String key) {
        return getItemEx(null, key);
    }

    @JavascriptInterface
    public void setItem(int sid, String key, String value) {
        setItemEx(null, key, value);
    }

    @JavascriptInterface
    public void removeItem(int sid, String key) {
        prefs(null).edit().remove(key).commit();
    }

    /**
     * An unset key reads true, so a flag such as is_first_open holds until it is cleared.
     */
    @JavascriptInterface
    public Boolean getBoolItem(int sid, String key) {
        return prefs(null).getBoolean(key, true);
    }

    @JavascriptInterface
    public void setBoolItem(int sid, String key, boolean value) {
        prefs(null).edit().putBoolean(key, value).commit();
    }

    public String getItemEx(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public void setItemEx(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }
}
