/*
 * Moves a multi-select list preference's widget area to the right, for right-to-left screens.
 */
package taxi.shiraz.passenger.customView.preferences;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class RTLMultiSelectListPreference extends MultiSelectListPreference {

	public RTLMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Relies on the row built by the superclass having a LinearLayout root whose second child
		// is a RelativeLayout; any other structure makes these casts throw ClassCastException.
		LinearLayout prefsView = (LinearLayout) super.onCreateView(parent);
		RelativeLayout widgetFrame = (RelativeLayout) prefsView.getChildAt(1);
		widgetFrame.setGravity(Gravity.RIGHT);
		return prefsView;
	}
}
