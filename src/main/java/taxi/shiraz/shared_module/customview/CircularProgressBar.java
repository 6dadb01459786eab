/*
 * Draws a grey full ring and, over it, a coloured arc whose sweep follows a percentage.
 * setProgress clamps the value and redraws, and the animated setter drives setProgress from a
 * ValueAnimator, replacing any earlier animation.
 */
package taxi.shiraz.shared_module.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 100.
 */
public class CircularProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;
    private ValueAnimator animator;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Six density-independent pixels: 6 px on a density-1 screen, 18 px on density 3.
        float stroke = 6 * context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(context.getResources().getColor(cn.pedant.SweetAlert.R.color.rando_second));
    }

    public float getProgress() {
        return progress;
    }

    /** Progress in percent, kept within 0 to 100. */
    public void setProgress(float progress) {
        // Clamped, so -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Moves the progress from its current value to the given one over the duration. */
    public void setProgressWithAnimation(float progress, long duration) {
        // Cancelling first stops an earlier animation from still calling setProgress and fighting
        // the new one.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the progress as it is now, even mid-animation, so the ring does not jump.
        animator = ValueAnimator.ofFloat(this.progress, progress);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke, because the stroke is drawn centred on the oval and would
        // otherwise be cut at the view's edges.
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, trackPaint);
        // -90 degrees is twelve o'clock, and the sweep runs clockwise; 25 percent sweeps 90
        // degrees, reaching three o'clock.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, progressPaint);
    }
}
