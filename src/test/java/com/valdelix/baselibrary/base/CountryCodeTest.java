/*
 * Checks under Robolectric that opening the filter screen on a 5 GHz band sends a country command
 * to the local Drone server when the stored code differs from the location's country. It also
 * checks that nothing is sent when the codes match, when there is no location or when location
 * permission is denied. A background thread records when each country command appears, so the
 * spacing of the four repeats can be checked. Each open() keeps the screen controller and the
 * FHSDK player handle it leaves, and tearDown destroys both, stops the drone and resets the static
 * band and country code so they do not leak into later tests.
 */
package com.valdelix.baselibrary.base;

import static com.valdelix.baselibrary.base.BaseApplicationTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.galvovo.geocodinglibrary.utils.ReverseGeocodingUtilsTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import drone.Drone;

/** Country code: a 5 GHz device gets the code of the country it is in, when it differs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class CountryCodeTest {

    /**
     * Every screen opened by open(), in order, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<BaseFilterActivity>> screens = new ArrayList<>();
    /**
     * The value of FHSDK.handle right after each open, kept here because the next screen
     * overwrites the static handle.
     */
    private final List<Long> players = new ArrayList<>();
    private Drone drone;

    @After
    public void tearDown() {
        for (ActivityController<BaseFilterActivity> screen : screens)
            screen.pause().stop().destroy();
        // the screens share FHSDK.handle, so each destroy stops only the last one's player
        for (long player : players)
            FHSDK.cleanPlayHandle(player);
        drone.stop();
        // Band and country code are static, so they are put back here; otherwise the next test
        // would inherit them.
        PlayInfo.bandId = 0;
        BaseApplication.countryCode = null;
    }

    private void open() {
        screens.add(Robolectric.buildActivity(BaseFilterActivity.class).setup());
        // Read straight after setup, before another screen replaces the static handle.
        players.add(FHSDK.handle);
    }

    /**
     * Filters the drone's command log down to country commands in arrival order; both the test
     * thread and the clock thread call it.
     */
    private List<String> countryCommands() {
        List<String> sent = new ArrayList<>();
        for (String command : drone.commands())
            if (command.startsWith("country"))
                sent.add(command);
        return sent;
    }

    @Test
    public void sendsAnotherCountryFourTimesAndNothingOtherwise() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A GPS fix that the assertion below expects to resolve to the code de.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, ReverseGeocodingUtilsTest.location(52.52, 13.40));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A 5 GHz band together with a stored code "fr" that differs from the location's country,
        // so a send is expected.
        PlayInfo.bandId = PlayInfo.Band._8822CS_58G_202.getId();
        BaseApplication.countryCode = "fr";
        drone = new Drone().start();
        // Blocks up to 3 s until the app reports the drone connected, so commands from the screen
        // reach a live drone.
        waitFor("connected", BaseApplication::isDeviceConnected, 3000);

        List<Long> times = new ArrayList<>();
        // Spins until four country commands have been seen or it is interrupted, adding the wall
        // time in ms each time a new one shows up, so times.get(i) belongs to the i-th command.
        Thread clock = new Thread(() -> {
            while (times.size() < 4 && !Thread.interrupted()) {
                if (countryCommands().size() > times.size())
                    times.add(System.nanoTime() / 1000000);
                Thread.yield();
            }
        });
        clock.start();
        open();
        waitFor("sent 4 times", () -> countryCommands().size() >= 4, 6000);
        // Gives the clock thread up to 1 s to store the fourth timestamp before times.get(3) is
        // read.
        clock.join(1000);
        // The fourth command must carry the location's code, and more than 2.5 s must separate the
        // first and fourth, so the repeats are spread out rather than sent in one burst.
        assertEquals("country de", countryCommands().get(3));
        assertTrue(times.get(3) - times.get(0) > 2500);

        // the same country again (the code is now "de"); then no location; then no permission
        open();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // No location, with the code set back to "fr", so only the missing fix can stop a send.
        BaseApplication.countryCode = "fr";
        open();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, ReverseGeocodingUtilsTest.location(52.52, 13.40));
        // Location restored but both location permissions denied, so only the permission check can
        // stop a send.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        // Waits a fixed 1.5 s, with a 2.5 s ceiling, so any late send would show; the count must
        // still be the four from the first screen.
        long end = System.currentTimeMillis() + 1500;
        waitFor("1.5 s", () -> System.currentTimeMillis() > end, 2500);
        assertEquals(4, countryCommands().size());
    }
}
