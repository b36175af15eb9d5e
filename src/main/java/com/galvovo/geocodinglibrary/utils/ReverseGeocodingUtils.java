package com.galvovo.geocodinglibrary.utils;

import android.content.Context;
import android.location.Location;

import com.galvovo.geocodinglibrary.model.Countries;
import com.galvovo.geocodinglibrary.model.Country;
import com.galvovo.geocodinglibrary.model.FeatureCollection;
import com.google.gson.Gson;

/**
 * Finds the country of a location in the country borders bundled as a GeoJSON FeatureCollection
 * (assets/countries.geojson).
 */
public class ReverseGeocodingUtils {

    public static final String COUNTRIES_FILE = "countries.geojson";

    private static FeatureCollection collection;

    /**
     * @return the country whose border holds the location, or null (at sea, or no data)
     */
    public static Country getCountry(Context context, Location location) {
        if (collection == null)
            collection = new Gson().fromJson(LoadAssetsUtils.getString(context, COUNTRIES_FILE), FeatureCollection.class);
        if (collection == null || collection.getFeatures() == null)
            return null;
        double x = location.getLongitude(), y = location.getLatitude();
        for (Countries country : collection.getFeatures()) {
            for (double[][][] polygon : country.getCoordinates()) {
                if (contains(polygon, x, y))
                    return country;
            }
        }
        return null;
    }

    /** Even-odd ray casting over every ring of the polygon, so holes are left out. */
    private static boolean contains(double[][][] polygon, double x, double y) {
        boolean inside = false;
        for (double[][] ring : polygon) {
            for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                if ((ring[i][1] > y) != (ring[j][1] > y)
                        && x < (ring[j][0] - ring[i][0]) * (y - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0])
                    inside = !inside;
            }
        }
        return inside;
    }
}
