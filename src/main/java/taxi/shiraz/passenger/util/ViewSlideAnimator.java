/*
 * Slides two groups of views out of and back into view together. hide moves `views` up and
 * `otherViews` down by the parent's height, and show brings each group back from there. All four
 * animations are built once in the constructor with one duration, 500 ms by default. fillAfter
 * keeps each view drawn where its animation ends. TranslateAnimation moves only where a view is
 * drawn, not its layout position.
 */
package taxi.shiraz.passenger.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ViewSlideAnimator {
    View[] views;
    View[] otherViews;

    Animation bottomInAnim;
    Animation topInAnim;
    Animation bottomOutAnim;
    Animation topOutAnim;

    long duration;

    public ViewSlideAnimator(View[] views, View[] otherViews) {
        this(views, otherViews, 500);
    }

    public ViewSlideAnimator(View[] views, View[] otherViews, long duration) {
        this.views = views;
        this.otherViews = otherViews;
        this.duration = duration;

        // Starts a full parent height below, e.g. 800 px lower in an 800 px parent, and ends at
        // the view's own position; X never changes.
        bottomInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // Same as bottomInAnim, but starting a full parent height above.
        topInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // The out animations reverse this, ending a parent height below (bottom) or above (top).
        bottomOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
        topOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);

        bottomInAnim.setFillAfter(true);
        topInAnim.setFillAfter(true);
        bottomOutAnim.setFillAfter(true);
        topOutAnim.setFillAfter(true);

        bottomInAnim.setDuration(duration);
        topInAnim.setDuration(duration);
        bottomOutAnim.setDuration(duration);
        topOutAnim.setDuration(duration);
    }


    public void hide() {
        animateViews(views, topOutAnim);
        animateViews(otherViews, bottomOutAnim);
    }

    public void show() {
        animateViews(views, topInAnim);
        animateViews(otherViews, bottomInAnim);
    }

    /**
     * A null group is skipped, and every view in a group shares the same Animation object.
     */
    void animateViews(View[] views, Animation animation) {
        if (views != null)
            for (View v : views) {
                v.startAnimation(animation);
            }
    }
}
