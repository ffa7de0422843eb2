package davis.jokes;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft or onSwipeRight when a touch ends mostly sideways and far enough. It never
 * consumes an event, so taps, long presses and scrolling still reach the view.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
    private static final int SWIPE_DISTANCE_DP = 60;
    private float downX, downY;

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float minDistance = SWIPE_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
            if (Math.abs(dx) > Math.abs(event.getY() - downY) && Math.abs(dx) > minDistance) {
                if (dx < 0)
                    onSwipeLeft();
                else
                    onSwipeRight();
            }
        }
        return false;
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();
}
