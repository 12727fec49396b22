// Stand-in for SwipeBackActivity of SwipeBackLayout (me.imid.swipebacklayout), which is not served
// here: an activity whose touches go through its SwipeBackLayout while swipe-back is on.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.MotionEvent;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends Activity {
    private SwipeBackLayout mSwipeBackLayout;
    private boolean mSwipeBackEnable = true;

    public SwipeBackLayout getSwipeBackLayout() {
        if (mSwipeBackLayout == null) {
            mSwipeBackLayout = new SwipeBackLayout(this);
        }
        return mSwipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mSwipeBackEnable && getSwipeBackLayout().onTouch(ev) || super.dispatchTouchEvent(ev);
    }
}
