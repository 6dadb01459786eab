/*
 * Shows a map pin whose look switches among pickup, destination, error, loading and text states.
 * All constructors go through initViews, which inflates the pin layout into this view and caches
 * its parts. Each show method then sets the pin background, the centre white dot, the label and
 * the progress wheel together, so callers only choose a state. hide makes the pin invisible, and
 * the next showPickup, showDestination or showError makes it visible again.
 */
package taxi.shiraz.passenger.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import ir.randoapp.passenger.R;

public class DynamicMarker extends LinearLayout {

	private View pinTopFrame;

	private TextView markerText;

	private ProgressWheel progressWheel;

	private ImageView whiteDot;

	private View markerView;

	public DynamicMarker(Context context) {
		super(context);
		initViews(context, null);

	}

	public DynamicMarker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);

	}

	public DynamicMarker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	void initViews(Context context, AttributeSet attrs) {
		LayoutInflater.from(getContext())
				.inflate(R.layout.layout_dynamic_marker, this, true);

		markerView = findViewById(R.id.embedded_marker);

		pinTopFrame = findViewById(R.id.frame_pin_top);

		markerText = (TextView) findViewById(R.id.embedded_marker_textview);

		progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);

		whiteDot = (ImageView) findViewById(R.id.img_white_dot);

		// Starts idle, with an empty label and a stopped, invisible wheel.
		markerText.setText("");
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.INVISIBLE);

	}

	public void showPickup() {
		markerView.setVisibility(View.VISIBLE);
		pinTopFrame.setBackgroundResource(R.drawable.pin_pickup_top);
		markerText.setText("");
		// Pickup is the only pin state that hides the white dot; destination and error show it.
		whiteDot.setVisibility(View.INVISIBLE);
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.INVISIBLE);
	}

	public void showDestination() {
		markerView.setVisibility(View.VISIBLE);
		pinTopFrame.setBackgroundResource(R.drawable.pin_destination_top);
		markerText.setText("");
		whiteDot.setVisibility(View.VISIBLE);
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.INVISIBLE);
	}

	/**
	 * Like pickup and destination, this background goes on pinTopFrame, so either of them
	 * replaces it.
	 */
	public void showError() {
		markerView.setVisibility(View.VISIBLE);
		pinTopFrame.setBackgroundResource(R.drawable.pin_error);
		markerText.setText("");
		whiteDot.setVisibility(View.VISIBLE);
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.INVISIBLE);
	}

	public void showLoading() {

		markerText.setText("");
		whiteDot.setVisibility(View.INVISIBLE);

		progressWheel.setVisibility(View.VISIBLE);
		progressWheel.spin();
	}

	public void showText(String text) {
		progressWheel.stopSpinning();
		progressWheel.setVisibility(View.INVISIBLE);
		// Null or empty text falls back to the white dot; any other text replaces the dot, e.g.
		// showText("5") hides the dot and shows 5.
		if (text == null || text.length() == 0) {
			whiteDot.setVisibility(View.VISIBLE);
			markerText.setText("");
		} else {
			whiteDot.setVisibility(View.INVISIBLE);
			markerText.setText(text);

		}
	}

	public void hide() {
		// Only markerView is hidden; a wheel started by showLoading keeps spinning.
		markerView.setVisibility(View.INVISIBLE);
	}
}
