package taxi.shiraz.passenger.map.region;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import taxi.shiraz.passenger.G;

/**
 * this class uses an algorithm to determine to which region of the city the given
 * geo-location belongs to.
 */
public class FindRegionTask extends AsyncTask<Void, Void, Region> {
	// -----------------------------------------------------------------------------------
	// Fields
	// -----------------------------------------------------------------------------------
	private LatLng location;
	private List<Region> regions;
	private RegionCallback callback;
	private LatLngBounds bounds;

	// -----------------------------------------------------------------------------------
	// Static methods
	// -----------------------------------------------------------------------------------
	// ray casting: the location is inside when an odd number of edges is crossed
	private static boolean isInside(LatLng location, ArrayList<LatLng> region) {
		int crossings = 0;
		// The edge from the last vertex back to the first is tested only when the list repeats the
		// first point at its end.
		for (int i = 0; i < region.size() - 1; i++) {
			LatLng point1 = region.get(i), point2 = region.get(i + 1);
			if (crossesSegment(location, point1, point2)) {
				crossings++;
			}
		}
		return (crossings % 2) == 1;
	}

	/**
	 * The ray runs toward larger longitudes. Segments wholly above, below or west of the point are
	 * skipped. Otherwise myY is the longitude where the segment reaches the point's latitude.
	 * Example: segment (0,0)-(2,2) and point (1,0.5) give a = 1 and myY = 1 > 0.5, so the crossing
	 * counts.
	 */
	private static boolean crossesSegment(LatLng location, LatLng point1, LatLng point2) {
		// X is lat , Y is lon  
		double xi = point1.latitude, yi = point1.longitude, xj = point2.latitude, yj = point2.longitude;
		double xx = location.latitude, yy = location.longitude;
		if ((xi > xx && xj > xx) || (xi < xx && xj < xx) || (yi < yy && yj < yy)) {
			return false; // the segment should not intersect the vertical ray from target point
		}
		double a = (xi - xj) / (yi - yj);
		double myY = (xx - (xi + -yi * a)) / a;
		return myY > yy;
	}

	// -----------------------------------------------------------------------------------
	// AsyncTask methods
	// -----------------------------------------------------------------------------------
	public FindRegionTask(LatLng location, List<Region> regions, LatLngBounds bounds , RegionCallback callback) {
		this.location = location;
		this.regions = regions;
		this.callback = callback;
		this.bounds = bounds;
	}

	@Override
	protected Region doInBackground(Void... params) {
		return findRegion(params);
	}

	protected Region findRegion(Void... params) {
		try {
			// cancel(true) interrupts this pause. The exception is dropped, and the isCancelled
			// checks below end the task.
			Thread.sleep(100);
		} catch (Exception e) {
		}
		// first check if location is inside each of the regions
		for (Region region : regions) {
			if (isCancelled()) {
				return null;
			}
			if (isInside(location, region.vertices)) {
				return region;
			}
		}

		// A point outside the city bounds gets no region. A point inside the bounds but in no
		// polygon falls back to the nearest center.
		if (!bounds.contains(location)){
			return null;
		}
		// location is not inside any of the regions. so let's find the closest regions.
		List<Double> distances = new ArrayList<Double>(regions.size());
		// calculate distances
		for (int i = 0; i < regions.size(); i++) {
			if (isCancelled()) {
				return null;
			}
			distances.add(i, Region.squaredDistance(location, regions.get(i).center));
		}
		// there is no reason to check for square root for distances.
		double minDistance = distances.get(0);
		int minDistanceIndex = 0;
		for (int i = 1; i < distances.size(); i++) {
			if (isCancelled()) {
				return null;
			}
			// Strict less-than keeps the first region on ties.
			if (distances.get(i) < minDistance) {
				minDistance = distances.get(i);
				minDistanceIndex = i;
			}
		}

		return regions.get(minDistanceIndex);
	}

	@Override
	protected void onPostExecute(Region result) {
		deliverResult(result);
	}

	protected void deliverResult(Region result) {
		super.onPostExecute(result);
		callback.onRegionFound(result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		G.logDebug("FindRegionAsync was cancelled.");
	}
	
	// -----------------------------------------------------------------------------------
	// Public interface
	// -----------------------------------------------------------------------------------
	public interface RegionCallback {
		public void onRegionFound(Region region);
	}
}
