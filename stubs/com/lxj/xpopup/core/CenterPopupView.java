// Stand-in for CenterPopupView of the XPopup library (com.lxj.xpopup), which is not served here: a
// popup whose content, inflated from getImplLayoutId(), sits in the middle of the screen.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

public abstract class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }

    protected abstract int getImplLayoutId();

    @Override
    protected void onCreate() {
        View content = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
        content.setClickable(true); // a touch on the content is not a touch outside
        LayoutParams lp = new LayoutParams(getResources().getDisplayMetrics().widthPixels * 4 / 5,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(content, lp);
    }
}
