// Stand-in for the e-social-security-card SDK's result listener, which is not served here.
package hc.mhis.paic.com.essclibrary.listener;

public interface ESSCCallBack {
    /** A JSON result that carries an "actionType". */
    void onESSCResult(String result);
}
