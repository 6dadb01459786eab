/*
 * Displays a vehicle plate as two text views, a main number and a side number, laid out
 * horizontally. The constructor reads font size, ink colour and both texts from XML attributes,
 * inflates layout_plate into itself and applies them. The two setters let code change the texts
 * later.
 */
package taxi.shiraz.passenger.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.ResourceIds;

public class IranPlate extends LinearLayout {
	private TextView plateMain;
	private TextView plateSide;

	public IranPlate(final Context context) {
		this(context, null);
	}

	public IranPlate(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledFromAttr = context.obtainStyledAttributes(attrs,
				ResourceIds.Styleables.IranPlate, 0, 0);
		// The dimension comes back in pixels, hence COMPLEX_UNIT_PX below; without the attribute
		// it is 10 px.
		float textSize = styledFromAttr
				.getDimension(
						R.styleable.IranPlate_plateFontSize,
						10f);
		int textColor = styledFromAttr.getColor(
				R.styleable.IranPlate_plateInkColor,
				Color.BLACK);
		String tvPlateMain=styledFromAttr
				.getString(
						R.styleable.IranPlate_plateMainText);
		String tvPlateSide=styledFromAttr
				.getString(
						R.styleable.IranPlate_plateSideText);
		styledFromAttr.recycle();

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_plate, this, true);
		plateMain = (TextView) findViewById(R.id.tv_plate_number_main);
		if (textSize > 0) {
			plateMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

		}

		plateMain.setTextColor(textColor);
		plateSide = (TextView) findViewById(R.id.tv_plate_number_side);

		// The side number is drawn 4 px smaller, but only when that stays positive: 24 px gives
		// main 24 and side 20, while 4 px leaves the side at its layout size.
		if (textSize > 4) {
			plateSide.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 4);

		}

		plateSide.setTextColor(textColor);

		setTvPlateMain(tvPlateMain);
		setTvPlateSide(tvPlateSide);
	}



	public void setTvPlateMain(String tvPlateMain) {
		// Null text is ignored, so a missing attribute keeps whatever text the layout holds.
		if (plateMain!=null && tvPlateMain != null)
			this.plateMain.setText(tvPlateMain);
	}

	public void setTvPlateSide(String tvPlateSide) {
		if (plateSide!=null &&  tvPlateSide != null)
			this.plateSide.setText(tvPlateSide);
	}

}
