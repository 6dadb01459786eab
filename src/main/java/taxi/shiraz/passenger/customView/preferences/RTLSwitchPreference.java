/*
 * Applies the same right-aligning of the widget frame as RTLMultiSelectListPreference, here to a
 * switch preference.
 */
package taxi.shiraz.passenger.customView.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class RTLSwitchPreference extends SwitchPreference {

	public RTLSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Depends on the same row structure, a LinearLayout root with a RelativeLayout at child
		// index 1; otherwise the cast fails.
		LinearLayout prefsView = (LinearLayout) super.onCreateView(parent);
		RelativeLayout widgetFrame = (RelativeLayout) prefsView.getChildAt(1);
		widgetFrame.setGravity(Gravity.RIGHT);
		return prefsView;
	}
}
