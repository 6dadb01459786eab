/*
 * Models a named map region as a center point, a label and a boundary polygon, all built from one
 * flat string array. The CSV and JSON loaders both turn their input into that array layout and
 * pass it to the constructor. squaredDistance lets callers rank regions by closeness without a
 * square root.
 */
package taxi.shiraz.passenger.map.region;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region {
	public String label;
	public LatLng center;
	public ArrayList<LatLng> vertices = new ArrayList<LatLng>();
	public PolygonOptions polygonOptions = new PolygonOptions();


	// elements: center lat, center lon, label, then the boundary points as lat/lon pairs
	public Region(String[] elements) {
		center = new LatLng(Double.parseDouble(elements[0]), Double.parseDouble(elements[1]));
		label = elements[2];
		// Boundary pairs start at index 3; with 9 elements the bound is (9-3)/2+2 = 5, so i =
		// 2,3,4 reads indices 3-4, 5-6 and 7-8, and a lone trailing element is ignored.
		for (int i = 2; i < (elements.length - 3) / 2 + 2; i++) {
			double x = Double.parseDouble(elements[i * 2 - 1]);
			double y = Double.parseDouble(elements[i * 2]);
			vertices.add(new LatLng(x, y));
			polygonOptions.add(new LatLng(x, y));
		}
	}

	/**
	 * there is no reason to check for sqrt for this calculation.
	 */
	public static double squaredDistance(LatLng start, LatLng finish) {
		// Plain degree differences, so the value only orders distances and is not a length in
		// metres.
		double dx = start.latitude - finish.latitude;
		double dy = start.longitude - finish.longitude;
		return dx * dx + dy * dy;
	}
	
	public static ArrayList<Region> loadRegionsFromCsv(CsvCache csvCache) {
		List<String[]> rows = csvCache.readRows();
		ArrayList<Region> regions = new ArrayList<Region>(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Region region = new Region(rows.get(i));
			regions.add(i, region);
		}
		return regions;
	}

	public static ArrayList<Region> loadRegionsFromJson(JSONObject jObject) {
		ArrayList<Region> regions = null;
		try {
			JSONArray jRegions = jObject.getJSONObject("data").getJSONArray("regions");
			regions = new ArrayList<Region>(jRegions.length());

			for (int i = 0; i < jRegions.length(); i++) {
				JSONObject jRegion = jRegions.getJSONObject(i);
				JSONArray jBoundary = jRegion.getJSONArray("data");
				JSONArray jPoint = jRegion.getJSONArray("center");
				// Fills the same layout the constructor reads: center, name, then each boundary
				// point as two strings.
				String[] elements = new String[jBoundary.length() * 2 + 3];
				elements[0] = jPoint.getString(0);
				elements[1] = jPoint.getString(1);
				elements[2] = jRegion.getString("name");
				for (int p = 0; p < jBoundary.length(); p++) {
					JSONArray jCoords = jBoundary.getJSONArray(p);
					elements[p * 2 + 3] = jCoords.getString(0);
					elements[p * 2 + 3 + 1] = jCoords.getString(1);
				}

				Region region = new Region(elements);
				regions.add(i, region);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// One malformed region discards the whole list, so callers get null rather than a
			// partial result.
			regions = null;
		}
		return regions;
	}

	public String getDisplayName() {
		String text;
		try {
			// "12-Center-North" gives "Center (North)"; a label with no dash makes parts[1] throw,
			// and the catch falls back to the raw label.
			String[] parts = label.split("-");
			text = "" + parts[1].trim();
			if (parts.length > 2 && parts[2].trim().length() > 0) {
				text += " (" + parts[2].trim() + ")";
			}
			if (parts.length > 3 && parts[3].trim().length() > 0) {
				text += " (" + parts[3].trim() + ")";
			}
		} catch (Exception exp) {
			text = label;
		}
		return text;
	}
}
