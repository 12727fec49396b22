// Stand-in for BasePopupView of the XPopup library (com.lxj.xpopup), which is not served here: a
// dimmed full-size layer added over the activity's content view (android.R.id.content).
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BasePopupView extends FrameLayout {
    public boolean dismissOnBackPressed = true, dismissOnTouchOutside = true;
    private boolean mCreated;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
        // touches on the dim area (outside the content) never reach the activity below
        setOnClickListener(v -> {
            if (dismissOnTouchOutside) dismiss();
        });
        setFocusableInTouchMode(true);
        setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (dismissOnBackPressed && event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        });
    }

    /** Builds the content on first show; subclasses bind their views here after super.onCreate(). */
    protected void onCreate() {
    }

    /** Adds the popup over its activity, on the UI thread. */
    public BasePopupView show() {
        ((Activity) getContext()).runOnUiThread(() -> {
            if (getParent() != null) return;
            if (!mCreated) {
                mCreated = true;
                onCreate();
            }
            ((ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content)).addView(this,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            requestFocus();
        });
        return this;
    }

    public void dismiss() {
        ((Activity) getContext()).runOnUiThread(() -> {
            if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        });
    }
}
