package davis.jokes;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Page flips: next slides the old page out to the left and the new one in from the right,
 * previous the other way.
 */
public class Animations {
    public static Animation nextInAnimation() {
        return slide(1.0f, 0.0f);
    }

    public static Animation nextOutAnimation() {
        return slide(0.0f, -1.0f);
    }

    public static Animation previousInAnimation() {
        return slide(-1.0f, 0.0f);
    }

    public static Animation previousOutAnimation() {
        return slide(0.0f, 1.0f);
    }

    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
