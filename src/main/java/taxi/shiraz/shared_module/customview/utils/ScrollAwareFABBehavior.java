package taxi.shiraz.shared_module.customview.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * hides a floating action button when scrolling down and shows it when scrolling up.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton floatingActionButton, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, floatingActionButton, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The hidden button is left INVISIBLE, not GONE as hide() leaves it: the coordinator
        // passes no nested scrolls to GONE children, so the show branch would never be reached.
        if (dyConsumed > 0 && floatingActionButton.getVisibility() == View.VISIBLE)
            floatingActionButton.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        else if (dyConsumed < 0 && floatingActionButton.getVisibility() != View.VISIBLE)
            floatingActionButton.show();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only purely vertical nested scrolls are followed.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

}
