// Stand-in for the XPopup library (com.lxj.xpopup), which is not served here: builds a popup with
// its back-press and touch-outside dismiss settings.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {
    public static class Builder {
        private boolean mDismissOnBackPressed = true, mDismissOnTouchOutside = true;

        public Builder(Context context) {
        }

        public Builder dismissOnBackPressed(boolean dismiss) {
            mDismissOnBackPressed = dismiss;
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            mDismissOnTouchOutside = dismiss;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popup) {
            popup.dismissOnBackPressed = mDismissOnBackPressed;
            popup.dismissOnTouchOutside = mDismissOnTouchOutside;
            return popup;
        }
    }
}
