/*
 * Connects a web page to a video chat screen: a script calls startChat, which records the page's
 * sid and opens VideoActivity with the server and user details as intent extras. Later,
 * onChatCallback sends a state value and text back to that page by running a PowerChat.onState
 * script in its WebView. The stored sid is the only link between the two calls, so a newer
 * startChat redirects all later callbacks to its own page.
 */
package com.dorvotra.xzsnrs.service;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.dorvotra.powerapp.PowerApplication;
import com.dorvotra.powerapp.activity.WindowActivity;
import com.dorvotra.powerapp.core.BaseService;
import com.dorvotra.xzsnrs.activity.VideoActivity;

public class AnyChatService extends BaseService {
    /**
     * Set on the first initSdk call; each later call returns at once.
     */
    private boolean mBSdkInited = false;

    /**
     * Written by startChat and read by onChatCallback, so a callback that comes before any
     * startChat uses the default 0.
     */
    private int mCurrentSid;

    private void initSdk() {
        if (mBSdkInited) {
            return;
        }
        mBSdkInited = true;
    }

    @JavascriptInterface
    public void startChat(int sid, String serverIp, int serverPort,
                          String userName, String remoteUserName, String roomName) {
        initSdk();

        mCurrentSid = sid;
        Intent intent = new Intent(getActivity(sid), VideoActivity.class);
        intent.putExtra("ip", serverIp);
        intent.putExtra("port", serverPort);
        intent.putExtra("remoteUserName", remoteUserName);
        intent.putExtra("userName", userName);
        intent.putExtra("roomName", roomName);

        getActivity(sid).startActivity(intent);
    }

    public void onChatCallback(int value, String data) {
        ((WindowActivity) getActivity(mCurrentSid)).execScript(
                PowerApplication.getInstance()
                        .getServiceManagerInstance()
                        .getWebView(mCurrentSid),
                "javascript:PowerChat.onState(" + value + ",\"" + escapeJs(data)
                        + "\");");
    }

    private static String escapeJs(String text) {
        String value = String.valueOf(text);
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "+/=,.:_- ".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                // OR-ing with 0x10000 gives five hex digits, for example 0x10022 becomes "10022",
                // and substring(1) then leaves exactly four digits with their leading zeros.
                sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
            }
        }
        return sb.toString();
    }
}
