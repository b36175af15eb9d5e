/*
 * Checks that coordinates resolve to the expected country code and that CountrySettingUtils reacts
 * to location fixes, all under Robolectric. location() builds GPS fixes and country() passes them
 * to ReverseGeocodingUtils.getCountry. For the watcher tests, gps() grants fine-location
 * permission and enables the GPS provider on the shadow LocationManager. Simulated fixes are then
 * fed in, and the main looper is idled so the callbacks they queue actually run. A point in the
 * open Atlantic must give no country, the listener must hear only a country that differs from the
 * configured one, and the watcher must drop its location listeners after a fix at sea or when it
 * has no listener.
 */
package com.galvovo.geocodinglibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReverseGeocodingUtilsTest {

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current wall-clock
     * time; it is public, so other classes can build fixes the same way.
     */
    public static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String country(double latitude, double longitude) {
        // Dereferences the result with getId(), so this helper only suits points on land; the sea
        // case calls getCountry directly because its null result would throw here.
        return ReverseGeocodingUtils.getCountry(RuntimeEnvironment.getApplication(), location(latitude, longitude)).getId();
    }

    @Test
    public void findsTheCountryOfRealPlacesAndNoneAtSea() {
        assertEquals("FR", country(48.86, 2.35));      // Paris
        assertEquals("DE", country(52.52, 13.40));     // Berlin
        assertEquals("JP", country(35.69, 139.69));    // Tokyo
        assertEquals("US", country(40.71, -74.00));    // New York
        assertEquals("BR", country(-23.55, -46.63));   // São Paulo
        assertEquals("AU", country(-33.87, 151.21));   // Sydney
        assertEquals("CN", country(22.54, 114.06));    // Shenzhen
        // At 30°N 40°W, mid-Atlantic, the lookup must return null rather than the nearest country.
        assertNull(ReverseGeocodingUtils.getCountry(RuntimeEnvironment.getApplication(), location(30.0, -40.0)));
    }

    private static LocationManager gps(Application app) {
        // CountrySettingUtils registers for location updates, so the shadow manager needs the
        // permission and an enabled GPS provider before simulateLocation can reach its listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    @Test
    public void countrySettingReportsOnlyAnotherCountry() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = gps(app);
        List<String> reported = new ArrayList<>();

        // The setting is given in upper case while the lookup yields "DE", so staying silent here
        // shows the comparison ignores case.
        CountrySettingUtils same = new CountrySettingUtils(app, "DE");
        same.setDissimilarityListener(reported::add);
        shadowOf(manager).simulateLocation(location(52.52, 13.40));
        // Location callbacks are posted to the main looper; idling runs them before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reported.size());

        // With "fr" configured, a Berlin fix differs, and the list then holds the detected code in
        // lower case.
        CountrySettingUtils other = new CountrySettingUtils(app, "fr");
        other.setDissimilarityListener(reported::add);
        shadowOf(manager).simulateLocation(location(52.52, 13.40));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the first watcher, still set to DE, stays silent on the second Berlin
        // fix as well.
        assertEquals(List.of("de"), reported);
    }

    @Test
    public void countrySettingStopsListeningAtSeaAndWithNoListener() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = gps(app);
        // No dissimilarity listener is set on either watcher.
        new CountrySettingUtils(app, "de");
        shadowOf(manager).simulateLocation(location(30.0, -40.0));
        new CountrySettingUtils(app, "fr");
        shadowOf(manager).simulateLocation(location(52.52, 13.40));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty listener list means both watchers unregistered: the first after a fix with no
        // country, the second after a differing fix with nobody to tell.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
