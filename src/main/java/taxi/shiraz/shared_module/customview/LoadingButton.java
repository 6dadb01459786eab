/*
 * Shows a label, an optional dashed divider and an optional side icon in a horizontal row, and
 * swaps them for a dots progress animation while loading. init reads the styled attributes, fills
 * in defaults, builds the row inside its own container and lays the progress bar centred over it.
 * The background is a state list, so this view's own enabled and pressed states pick the drawable.
 * setIsLoading toggles which of the two layers is visible, and the wrapped click listener checks
 * the same isLoading flag.
 */
package taxi.shiraz.shared_module.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zl.reik.dilatingdotsprogressbar.DilatingDotsProgressBar;

import taxi.shiraz.shared_module.Helper;
import taxi.shiraz.shared_module.ResourceIds;

/**
 * a button that indicates when a progress is in progress.
 */
public class LoadingButton extends RelativeLayout {
    /**
     * Created only outside edit mode, so it stays null in layout previews.
     */
    DilatingDotsProgressBar progressBar;
    LinearLayout container;
    TextView label;
    ImageView sideImage;

    String labelText;
    int labelSize;
    String labelFont;
    ColorStateList labelColor;
    ColorStateList lineColor;
    ColorStateList progressColor;

    Drawable sideIcon;
    Drawable statePressed;
    Drawable stateDisabled;
    Drawable stateNormal;

    /**
     * Set by setIsLoading and read by the click wrapper in setOnClickListener.
     */
    boolean isLoading = false;
    /**
     * Never changed in the shown code, so the click wrapper drops clicks while loading.
     */
    boolean clickableDuringLoading = true;

    public LoadingButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so order matters. Disabled
     * comes first so that a disabled button shows its disabled drawable even when pressed. The
     * empty set matches every state, so it must be last or it would hide the others.
     */
    public static StateListDrawable createStateDrawable(Drawable stateNormal, Drawable statePressed, Drawable stateDisabled) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, stateDisabled);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, statePressed);
        stateListDrawable.addState(new int[]{}, stateNormal);
        return stateListDrawable;
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        container = new LinearLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.LoadingButton, defStyle, 0);

        labelText = a.getString(ResourceIds.Styleable.LoadingButton_labelText);
        // The default is 15sp converted to pixels, so the size is held in pixels and the label
        // later gets it with COMPLEX_UNIT_PX rather than sp.
        labelSize = a.getDimensionPixelSize(ResourceIds.Styleable.LoadingButton_labelSize, (int) Helper.spToPx(getContext(), 15));
        labelFont = a.getString(ResourceIds.Styleable.LoadingButton_labelFont);
        labelColor = a.getColorStateList(ResourceIds.Styleable.LoadingButton_labelColor);
        lineColor = a.getColorStateList(ResourceIds.Styleable.LoadingButton_lineColor);
        progressColor = a.getColorStateList(ResourceIds.Styleable.LoadingButton_progressColor);

        sideIcon = a.getDrawable(ResourceIds.Styleable.LoadingButton_sideIcon);
        statePressed = a.getDrawable(ResourceIds.Styleable.LoadingButton_statePressed);
        stateDisabled = a.getDrawable(ResourceIds.Styleable.LoadingButton_stateDisabled);
        stateNormal = a.getDrawable(ResourceIds.Styleable.LoadingButton_stateNormal);
        a.recycle();

        if (labelText == null)
            labelText = "";
        // Missing label text or color fall back to an empty string and black.
        if (labelColor == null)
            labelColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.BLACK});

        // labels
        label = new TextView(context);
        if (labelFont != null) {
            // labelFont is read as a path inside the app's assets.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), labelFont);
            label.setTypeface(tf);
        }
        label.setText(labelText);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
        label.setTextColor(labelColor);
        label.setGravity(Gravity.CENTER);
        // Weight 1 lets the label take all the width left after the fixed-width divider and the
        // icon.
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        container.addView(label);

        // vertical line
        if (lineColor != null) {
            // Added only when lineColor is set, and only its default color is used, so
            // state-specific colors are ignored. The view is 10px wide, with dashes 3dp long, 2dp
            // gaps, 2dp width and 5dp trimmed at top and bottom.
            VerticalLine line = new VerticalLine(context);
            line.setLayoutParams(new ViewGroup.LayoutParams(10, LayoutParams.MATCH_PARENT));
            line.setColor(lineColor.getDefaultColor());
            line.setIsDashed(true);
            float pointSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
            line.setDashLength(pointSize * 3);
            line.setDashGapLength(pointSize * 2);
            line.setWidth(pointSize * 2);
            line.setPadding(0, (int) (pointSize * 5), 0, (int) (pointSize * 5));
            container.addView(line);
        }

        // background
        if (stateNormal == null)
            stateNormal = new ColorDrawable(Color.GRAY);
        if (statePressed == null)
            statePressed = new ColorDrawable(Color.LTGRAY);
        if (stateDisabled == null)
            stateDisabled = new ColorDrawable(Color.DKGRAY);

        setBackground(createStateDrawable(stateNormal, statePressed, stateDisabled));
        // side icon
        if (sideIcon != null) {
            // Created only when a sideIcon attribute is present; it is added after the label and
            // divider, so it sits at the end of the row.
            sideImage = new ImageView(context);
            sideImage.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            sideImage.setImageDrawable(sideIcon);
            container.addView(sideImage);
        }

        // The container is added before the progress bar, so the bar draws on top of it.
        addView(container);

        if (!isInEditMode()) {
            // progress bar
            if (progressColor == null)
                progressColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.WHITE});
            progressBar = new DilatingDotsProgressBar(context);
            // Only the default color of progressColor is used. The bar has four dots, each with
            // 4dp radius and 4dp spacing, in a 20dp box centred in the button.
            progressBar.setDotColor(progressColor.getDefaultColor());
            progressBar.setNumberOfDots(4);
            progressBar.setDotRadius((int) Helper.dpToPx(context, 4));
            progressBar.setDotSpacing((int) Helper.dpToPx(context, 4));

            int size = (int) Helper.dpToPx(getContext(), 20);
            LayoutParams params = new LayoutParams(size, size);
            params.addRule(CENTER_IN_PARENT, -1);
            progressBar.setLayoutParams(params);
            // Starts hidden, so the button shows its label until setIsLoading(true) is called.
            progressBar.hideNow();

            addView(progressBar);
        }
    }

    public void setIsLoading(boolean loading) {
        isLoading = loading;
        if (loading) {
            // INVISIBLE rather than GONE keeps the container measured, so a wrap_content button
            // keeps its size while the dots show.
            container.setVisibility(INVISIBLE);
            progressBar.showNow();
        } else {
            container.setVisibility(VISIBLE);
            progressBar.hideNow();
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Wraps the given listener. Because clickableDuringLoading is true, clicks that arrive
        // while isLoading is set are swallowed, and all other clicks pass through.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!clickableDuringLoading || !isLoading) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Changes only the TextView; labelText keeps the value read from the attributes.
     */
    public void setText(CharSequence text) {
        label.setText(text);
    }

    /**
     * Does nothing unless a sideIcon attribute was given, since sideImage is only created in that
     * case.
     */
    public void setImageDrawable(Drawable sideIcon) {
        if (sideImage != null)
            sideImage.setImageDrawable(sideIcon);
    }

}
