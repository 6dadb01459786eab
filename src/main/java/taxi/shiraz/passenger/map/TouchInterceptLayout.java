/*
 * A FrameLayout that reports touch-down and touch-up events passing through it to its Context,
 * then dispatches them to its children as usual. Because of this, the listeners observe touches
 * without consuming them. The Context must implement both listener interfaces.
 */
package taxi.shiraz.passenger.map;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchInterceptLayout extends FrameLayout {
    private TouchUpListener touchUpListener;
    private TouchDownListener touchDownListener;

    /**
     * Fails at construction with a ClassCastException naming the context if it lacks either
     * interface.
     */
    public TouchInterceptLayout(Context context) {
        super(context);
        try {
            touchDownListener = (TouchDownListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TouchActionDown");
        }

        try {
            touchUpListener = (TouchUpListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement mTouchActionUp");
        }
    }

    public interface TouchDownListener {
        void onTouchDown(MotionEvent motionEvent);
    }

    public interface TouchUpListener {
        void onTouchUp(MotionEvent motionEvent);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The raw action is compared, so only the first finger's down and the final finger's up
        // match. Moves, cancels and extra pointers fall to the default branch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownListener.onTouchDown(ev);
                break;

            case MotionEvent.ACTION_UP:
                touchUpListener.onTouchUp(ev);
                break;

            default:
                break;
        }

        // The listeners' calls don't affect the return value; normal dispatch decides whether the
        // event is handled.
        return super.dispatchTouchEvent(ev);
    }

}
