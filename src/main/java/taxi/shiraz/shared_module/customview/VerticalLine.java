/*
 * Draws a single vertical line, solid or dashed, inside the view's padding, at a horizontal
 * position given by anchor as a fraction of the content width. readAttributes seeds the fields
 * from XML and builds the Paint. The setters change fields that onDraw reads at the next draw. The
 * Paint takes color and stroke width only in readAttributes and setColor, so a width set after
 * setColor moves the x offset but not the drawn thickness.
 */
package taxi.shiraz.shared_module.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import taxi.shiraz.shared_module.ResourceIds;

/**
 * color and size of this view can be changed using xml attributes and a set of setters.
 */
public class VerticalLine extends View {

    // region variables
    private Paint paint;
    private boolean dashed = false;
    /**
     * 0.5 centres the line; 0 puts it at the left padding edge and 1 at the right.
     */
    private float anchor = 0.5f;
    private int color = Color.BLACK;
    /**
     * Lengths and width are in pixels; getDimension converts XML dimensions to pixels.
     */
    private float dashLength = 1.0f;
    private float dashGapLength = 1.0f;
    private float width = 1.0f;
    // endregion

    public VerticalLine(Context context) {
        super(context);
        this.readAttributes(null, 0);
    }

    public VerticalLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(attrs, 0);
    }

    public VerticalLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.readAttributes(attrs, defStyle);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = this.getContext().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.VerticalLine, defStyle, 0);

        // Each attribute replaces its field's default only when a value is present in XML or the
        // style.
        if (a.hasValue(ResourceIds.Styleable.VerticalLine_color)) {
            color = a.getColor(ResourceIds.Styleable.VerticalLine_color, color);
        }

        if (a.hasValue(ResourceIds.Styleable.VerticalLine_anchor)) {
            anchor = a.getFloat(ResourceIds.Styleable.VerticalLine_anchor, anchor);
        }

        if (a.hasValue(ResourceIds.Styleable.VerticalLine_width)) {
            width = a.getDimension(ResourceIds.Styleable.VerticalLine_width, width);
        }

        if (a.hasValue(ResourceIds.Styleable.VerticalLine_isDashed)) {
            dashed = a.getBoolean(ResourceIds.Styleable.VerticalLine_isDashed, dashed);
        }

        if (a.hasValue(ResourceIds.Styleable.VerticalLine_dashLength)) {
            dashLength = a.getDimension(ResourceIds.Styleable.VerticalLine_dashLength, dashLength);
        }

        if (a.hasValue(ResourceIds.Styleable.VerticalLine_dashGapLength)) {
            dashGapLength = a.getDimension(ResourceIds.Styleable.VerticalLine_dashGapLength, dashGapLength);
        }

        a.recycle();

        // Every constructor reaches this line, so setColor can rely on paint being non-null.
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    /**
     * Also reapplies the current width to the paint.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    public void setIsDashed(boolean dashed) {
        this.dashed = dashed;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setDashLength(float dashLength) {
        this.dashLength = dashLength;
    }

    public void setDashGapLength(float dashGapLength) {
        this.dashGapLength = dashGapLength;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // Shifts left by half the stroke width. For example, with no padding, content width 10,
        // anchor 0.5 and width 2, x = 5 - 1 = 4.
        float x = paddingLeft + anchor * contentWidth - 0.5f * width;
        float y = paddingTop;

        if (dashed) {
            // Only whole dash periods are drawn, and they are centred. For example, height 52 with
            // dash 3 and gap 2 gives count 10 and remainder 2, so y moves down by 1. A height
            // under one period gives count 0, and nothing is drawn.
            int count = (int) (contentHeight / (dashLength + dashGapLength));
            float remainder = contentHeight - count * (dashLength + dashGapLength);
            if (remainder > 0)
                y += remainder / 2;

            for (int i = 0; i < count; i++)
                canvas.drawLine(x, y + i * (dashLength + dashGapLength),
                        x, y + dashLength + i * (dashLength + dashGapLength),
                        paint);
        } else
            canvas.drawLine(x, y, x, y + contentHeight, paint);
    }
}
