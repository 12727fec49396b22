// Stand-in for the e-social-security-card SDK's authorisation part, which is not served here.
package essclib.pingan.ai.request.biap;

import hc.mhis.paic.com.essclibrary.EsscSDK;

public class Biap {
    private static final Biap INSTANCE = new Biap();

    public static Biap getInstance() {
        return INSTANCE;
    }

    /** The login is authorised while an EsscSDK session is open. */
    public boolean getImpowerLogin() {
        return EsscSDK.getInstance().isStarted();
    }
}
