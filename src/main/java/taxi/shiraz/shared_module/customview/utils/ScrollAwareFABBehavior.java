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

        // hide() leaves the button GONE, which the show branch checks for.
        if (dyConsumed > 0 && floatingActionButton.getVisibility() == View.VISIBLE)
            floatingActionButton.hide();
        else if (dyConsumed < 0 && floatingActionButton.getVisibility() == View.GONE)
            floatingActionButton.show();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Only purely vertical nested scrolls are followed.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

}
