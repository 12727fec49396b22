package com.dorvotra.powerapp.service;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.yygljar.R;

import vpnclient.VpnClient;

/**
 * VPN login and logout for pages, through the VPN client and the gateway R.string.vpn_gateway
 * (host:port). The page calls go through WindowActivity.vpnLogin/vpnLogout onto the UI thread;
 * each state reaches the page that asked last as PowerVpn.onState(n): 1 online, 2 login failed,
 * 0 offline.
 */
public class PowerVpn extends BaseService implements VpnClient.Listener {
    private int mSid = -1;
    private VpnClient mClient;

    @JavascriptInterface
    public void login(int sid) {
        mSid = sid;
        ((WindowActivity) getActivity(sid)).vpnLogin();
    }

    @JavascriptInterface
    public void logout(int sid) {
        mSid = sid;
        ((WindowActivity) getActivity(sid)).vpnLogout();
    }

    public void loginByActivity(Activity activity) {
        if (mClient == null) {
            mClient = new VpnClient(activity.getString(R.string.vpn_gateway), this);
        }
        mClient.login();
    }

    public void doVpnLogout() {
        if (mClient != null) {
            mClient.logout();
        } else {
            onState(VpnClient.STATE_OFFLINE);
        }
    }

    @Override
    public void onState(int state) {
        WindowActivity ac = (WindowActivity) getActivity(mSid);
        if (ac != null) {
            ac.execScript(PowerApplication.getInstance().getServiceManagerInstance().getWebView(mSid),
                    "javascript:PowerVpn.onState(" + state + ");");
        }
    }
}
