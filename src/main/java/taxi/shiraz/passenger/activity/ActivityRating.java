/*
 * Shows the rating layout as its own screen and adds no behavior of its own.
 */
package taxi.shiraz.passenger.activity;

import android.os.Bundle;

import ir.randoapp.passenger.R;

public class ActivityRating extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_rating);
	}
}
