/*
 * Holds the built-in city presets. Each is a CurrentLocationProvider with a key, a center point,
 * bounds made from a list of outline points, a raw region resource id and localized names.
 */
package taxi.shiraz.passenger.map.region;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ir.randoapp.passenger.R;

import taxi.shiraz.passenger.map.CurrentLocationProvider;

public class RegionPresets {
	/**
	 * Must stay declared above shiraz: static fields initialize in textual order, so moving it
	 * below would pass null bounds.
	 */
	private static final LatLngBounds shirazBounds = CurrentLocationProvider.boundsOf(
			new LatLng(29.83826 ,52.27535) ,
			new LatLng(29.89423 , 52.34161) ,
			new LatLng(29.76825 , 52.62554) ,
			new LatLng(29.72026 , 52.61490) ,
			new LatLng(29.63077 , 52.69695) ,
			new LatLng(29.59495 , 52.80579) ,
			new LatLng(29.51312 , 52.74193) ,
			new LatLng(29.43721 , 52.57164) ,
			new LatLng(29.49546 , 52.45741)
	);
	public static final CurrentLocationProvider shiraz = new CurrentLocationProvider(
			"Shiraz" ,
			new LatLng(29.59309513, 52.52699464),
			shirazBounds ,
			R.raw.shiraz)
			.setNames("شیراز" , "فارس" , "ایران",
				"Shiraz" , "Fars" ,	"Iran");

	/**
	 * The same ordering rule as shirazBounds applies here for tehran.
	 */
	private static final LatLngBounds tehranBounds = CurrentLocationProvider.boundsOf(
			new LatLng(35.75654 , 51.06926) ,
			new LatLng(35.89406 , 51.72089) ,
			new LatLng(35.72422 , 51.72295) ,
			new LatLng(35.49257 , 51.36799) ,
			new LatLng(35.68493 , 51.09435));
	public static final CurrentLocationProvider tehran = new CurrentLocationProvider(
			"Tehran" ,
			new LatLng(35.70092, 51.39112),
			tehranBounds ,
			R.raw.tehran)
			.setNames("تهران" , "تهران" ,"ایران",
					"Tehran" , "Tehran" , "Iran");
}
