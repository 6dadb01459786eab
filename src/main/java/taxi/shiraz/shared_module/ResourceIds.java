/*
 * Gathers the attribute arrays of LoadingButton and VerticalLine and their per-attribute indices
 * under one nested class, each field copied from R.styleable when the class first loads.
 */
package taxi.shiraz.shared_module;

import ir.randoapp.passenger.R;

/**
 * The shared module's styleable arrays and their indices, from the generated R.
 */
public class ResourceIds {
    public static class Styleable {
        /**
         * The array to pass to obtainStyledAttributes; each LoadingButton_ index below is a
         * position in this array, not a resource id.
         */
        public static final int[] LoadingButton = R.styleable.LoadingButton;
        public static final int LoadingButton_labelText = R.styleable.LoadingButton_labelText;
        public static final int LoadingButton_labelSize = R.styleable.LoadingButton_labelSize;
        public static final int LoadingButton_labelFont = R.styleable.LoadingButton_labelFont;
        public static final int LoadingButton_labelColor = R.styleable.LoadingButton_labelColor;
        public static final int LoadingButton_lineColor = R.styleable.LoadingButton_lineColor;
        public static final int LoadingButton_progressColor = R.styleable.LoadingButton_progressColor;
        public static final int LoadingButton_sideIcon = R.styleable.LoadingButton_sideIcon;
        public static final int LoadingButton_statePressed = R.styleable.LoadingButton_statePressed;
        public static final int LoadingButton_stateDisabled = R.styleable.LoadingButton_stateDisabled;
        public static final int LoadingButton_stateNormal = R.styleable.LoadingButton_stateNormal;

        /**
         * The same pattern for VerticalLine: its indices are valid only with this array, and using
         * them with LoadingButton's array would read the wrong attribute.
         */
        public static final int[] VerticalLine = R.styleable.VerticalLine;
        public static final int VerticalLine_color = R.styleable.VerticalLine_color;
        public static final int VerticalLine_anchor = R.styleable.VerticalLine_anchor;
        public static final int VerticalLine_width = R.styleable.VerticalLine_width;
        public static final int VerticalLine_isDashed = R.styleable.VerticalLine_isDashed;
        public static final int VerticalLine_dashLength = R.styleable.VerticalLine_dashLength;
        public static final int VerticalLine_dashGapLength = R.styleable.VerticalLine_dashGapLength;
    }
}
