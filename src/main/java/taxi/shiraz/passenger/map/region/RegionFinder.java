/*
 * Loads the region list once at construction and runs a FindRegionTask over it for each lookup,
 * passing the provider's bounds. findRegion keeps the last task so a newer lookup cancels it.
 * findRegionWithoutCancel starts an untracked task that no later call cancels.
 */
package taxi.shiraz.passenger.map.region;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import ir.randoapp.passenger.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import taxi.shiraz.passenger.G;
import taxi.shiraz.passenger.map.CurrentLocationProvider;

/**
 * this class loads the regions and runs FindRegionTask on them. findRegion cancels the
 * previously started task before starting a new one.
 */
public class RegionFinder {
	private FindRegionTask task;
	private List<Region> regions;
	private CurrentLocationProvider mapProvider;

	public RegionFinder(Context context , CurrentLocationProvider mapProvider) {
		this.mapProvider = mapProvider;
		if("product".equals("tehranDemo")){
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(G.readRawResource(context, R.raw.tehran));
				// loadRegionsFromJson returns null on malformed data, and a JSONException while
				// parsing here also leaves regions null.
				regions = Region.loadRegionsFromJson(jObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			regions = Region.loadRegionsFromCsv(CsvCache.getInstance(context , mapProvider.getRawResourceId()));
		}
	}

	public void findRegion(LatLng location, FindRegionTask.RegionCallback callback) {
		if (task != null) {
			// cancel(true) makes isCancelled true, so the old task stops between regions, and a
			// cancelled AsyncTask runs onCancelled instead of onPostExecute, so its callback is
			// skipped.
			task.cancel(true);
		}
		task = new FindRegionTask(location, regions, mapProvider.getBounds(), callback);
		task.execute();
	}

	public void findRegionWithoutCancel(LatLng location, FindRegionTask.RegionCallback callback) {
		new FindRegionTask(location, regions, mapProvider.getBounds(), callback).execute();
	}
}
