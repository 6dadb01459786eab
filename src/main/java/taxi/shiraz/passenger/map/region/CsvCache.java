/*
 * Reads a raw CSV resource once and keeps its rows in memory, with one shared instance per
 * resource id. getInstance opens the stream only the first time an id is seen. readRows consumes
 * and closes that stream on its first call, then returns the same cached list on later calls.
 */
package taxi.shiraz.passenger.map.region;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * reads a csv file from the res/raw folder and caches its rows. errors while reading or
 * closing the stream are thrown as runtime exceptions.
 */
public class CsvCache {
	/**
	 * Shared by the whole process and never cleared, so each resource id is parsed at most once.
	 */
	public static HashMap<Integer , CsvCache> instances = new HashMap<Integer , CsvCache>();
	List<String[]> rows = null;
	InputStream stream;

	public CsvCache(InputStream stream) {
		this.stream = stream;
	}

	public List<String[]> readRows() {
		if (rows != null) {
			return rows;
		}
		rows = new ArrayList<String[]>();
		BufferedReader reader = null;
		reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Plain comma split with no quote handling; String.split drops trailing empty
				// fields, so "a,b,," yields two elements.
				String[] elements = line.split(",");
				rows.add(elements);
			}
		} catch (IOException exp) {
			throw new RuntimeException("Error in reading CSV file: " + exp);
		} finally {
			try {
				stream.close();
			} catch (IOException exp) {
				throw new RuntimeException("Error while closing input stream: " + exp);
			}
		}
		return rows;
	}

	public static CsvCache getInstance(Context context , int id) {
		if(!instances.containsKey(id)){
			instances.put(id, new CsvCache(context.getResources().openRawResource(id)));
		}
		return instances.get(id);
	}

}
