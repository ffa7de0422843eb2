/*
 * A pull-to-refresh layout that stops intercepting a touch once it has moved sideways further than
 * the system touch slop. Horizontal drags therefore reach its children, while vertical pulls still
 * refresh.
 */
package davis.jokes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private int touchSlop;
    private float downX;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
        // Scaled to the device density, this is the distance a touch may move before it counts as
        // a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The x of the first down is kept, and later moves are compared against it.
                downX = MotionEvent.obtain(ev).getX();
                break;

            case MotionEvent.ACTION_MOVE:
                // horizontal drags beyond the touch slop are left to the children
                if (Math.abs(ev.getX() - downX) > touchSlop)
                    return false;
                break;

            default:
                break;

        }

        return super.onInterceptTouchEvent(ev);

    }

}
