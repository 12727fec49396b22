// Stand-in for SwipeBackLayout (me.imid.swipebacklayout), which is not served here: a horizontal
// swipe that starts within the edge size of the tracked edge finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.view.MotionEvent;

public class SwipeBackLayout {
    public static final int EDGE_LEFT = 1;
    private final Activity mActivity;
    private int mEdgeFlags = EDGE_LEFT;
    private int mEdgeSize;
    private float mDownX = -1, mDownY; // mDownX < 0: no swipe being tracked

    public SwipeBackLayout(Activity activity) {
        mActivity = activity;
        mEdgeSize = (int) (20 * activity.getResources().getDisplayMetrics().density);
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    public void setEdgeSize(int size) {
        mEdgeSize = size;
    }

    /** Follows one touch; true when it was a swipe from the edge, which finishes the activity. */
    public boolean onTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean atEdge = (mEdgeFlags & EDGE_LEFT) != 0 && ev.getX() < mEdgeSize;
            mDownX = atEdge ? ev.getX() : -1;
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDownX >= 0) {
            float dx = ev.getX() - mDownX;
            mDownX = -1;
            // far enough (a third of the window) and more sideways than up or down
            if (dx > mActivity.getWindow().getDecorView().getWidth() / 3f && dx > Math.abs(ev.getY() - mDownY)) {
                mActivity.finish();
                return true;
            }
        }
        return false;
    }
}
