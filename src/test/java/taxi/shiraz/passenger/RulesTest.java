/*
 * Checks the rules the ride tests rely on, using a bare Activity on a freshly reset host. Covered
 * are region lookup by polygon and nearest centre, which ride status changes are accepted, when a
 * recent place is saved, number and gender conversions, an MD5 hash, the DriverInfo and TripInfo
 * parsers, and Response's status mapping. Each test calls the app's static helpers directly and
 * reads back through the models.
 */
package taxi.shiraz.passenger;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import preferences.DriverInfo;
import preferences.TripInfo;
import taxi.shiraz.passenger.map.CurrentLocationProvider;
import taxi.shiraz.passenger.map.region.Region;
import taxi.shiraz.passenger.map.region.RegionFinder;
import taxi.shiraz.passenger.models.TblPassenger;
import taxi.shiraz.passenger.models.TblSavedLocations;
import taxi.shiraz.passenger.models.TblServices;
import taxi.shiraz.passenger.util.Md5Util;
import taxi.shiraz.shared_module.api.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: regions, ride status moves, recents, numbers, parsing, statuses. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    Activity activity;

    @Before
    public void setUp() {
        StandIn.host();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The callback sets done even when the region is null, so waitFor also ends outside the city.
     * The method returns the first region's display name, or null when none was found.
     */
    String regionAt(double lat, double lng) {
        List<Region> found = new ArrayList<>();
        boolean[] done = {false};
        new RegionFinder(activity, CurrentLocationProvider.getProvider()).findRegion(new LatLng(lat, lng), region -> {
            if (region != null) found.add(region);
            done[0] = true;
        });
        StandIn.waitFor("the region", () -> done[0]);
        return found.isEmpty() ? null : found.get(0).getDisplayName();
    }

    @Test
    public void regionByPolygonThenNearestCentreAndNoneOutsideTheCity() {
        assertEquals("Eram (North)", regionAt(29.70, 52.50));       // inside the second polygon
        assertEquals("Sadi (South)", regionAt(29.58, 52.75));       // east of every polygon: nearest centre
        assertNull(regionAt(35.70, 51.40));                        // Tehran
    }

    @Test
    public void rideStatusMovesOnlyFromTheStatesItAllows() {
        // The ride is saved as CreatedAtServer under server id S1, and the handlers below look it
        // up by that id.
        TblServices service = new TblServices(new TblPassenger("a", "r", 0, "1", "09170000000", "t"));
        service.setServerId("S1");
        service.setStatus(TblServices.Status.CreatedAtServer);
        service.save();
        // The status is checked only after the second call of each pair. The rejected move must
        // leave the earlier status in place.
        TblServices.handleOnDriverAssigned(activity, "S1", null);
        TblServices.handleOnNoDriverAvailable(activity, "S1");          // too late once assigned
        assertEquals(TblServices.Status.DriverAssigned, TblServices.findByServerId("S1").getStatus());
        TblServices.handleOnFinishedService(activity, "S1");
        TblServices.handleOnCancelledByDriver(activity, "S1");          // a finished ride stays finished
        assertEquals(TblServices.Status.Finished, TblServices.findByServerId("S1").getStatus());
    }

    @Test
    public void recentIsSavedOnlyAwayFromKnownPlaces() {
        new TblSavedLocations("خانه", "زند", 29.6100, 52.5400).setFavorite(true).save();
        // saveIfNotExists(200) skips a place within 200 m of one already saved. About 110 m falls
        // inside that distance, and about 330 m falls outside it.
        new TblSavedLocations("", "نزدیک", 29.6110, 52.5400).saveIfNotExists(200);   // about 110 m away
        new TblSavedLocations("", "دور", 29.6130, 52.5400).saveIfNotExists(200);     // about 330 m away
        // The favourite does not count as a recent, so only the far place is listed.
        assertEquals(1, TblSavedLocations.getRecents().size());
        assertEquals("دور", TblSavedLocations.getRecents().get(0).getAddress());
    }

    @Test
    public void numbersGendersAndHashesConvert() {
        // Digits come out in Persian with a separator every three digits from the right. 1234567
        // gives groups of 1, 234 and 567, and 999 gets no separator.
        assertEquals("۱٬۲۳۴٬۵۶۷", G.formatNumber("1234567"));
        assertEquals("۱۲۳٬۴۵۶", G.formatNumber("123456"));
        assertEquals("۹۹۹", G.formatNumber("999"));
        assertEquals("زن", TblPassenger.gender2string(TblPassenger.int2gender(2)));
        assertEquals(1, TblPassenger.gender2int(TblPassenger.string2gender("مرد")));
        // Code 0 maps to a gender whose text is empty.
        assertEquals("", TblPassenger.gender2string(TblPassenger.int2gender(0)));
        // a passenger who chose no gender is not sent as a woman
        assertEquals(TblPassenger.GenderType.OTHER, TblPassenger.int2gender(TblPassenger.gender2int(TblPassenger.GenderType.OTHER)));
        // the avatar's file name: bytes below 16 keep their leading zero
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
    }

    @Test
    public void parsersKeepWhatIsThereAndStatusesMap() throws Exception {
        // JSON without a "data" object parses to null instead of an empty object.
        assertNull(DriverInfo.fromJson(new JSONObject("{\"ok\":true}")));
        DriverInfo driver = DriverInfo.fromJson(new JSONObject("{\"data\":{\"fullname\":\"علی\",\"carModel\":\"پژو\"}}"));
        assertEquals("علی", driver.getFullName());
        // A field absent from the JSON stays null rather than taking a default.
        assertNull(driver.getCarNumber());
        assertNull(TripInfo.fromJson(new JSONObject("{\"ok\":true}"), false));
        TripInfo trip = TripInfo.fromJson(new JSONObject("{\"data\":{\"originCoordinate\":\"29.6,52.5\","
                + "\"destinationCoordinate\":\"29.7,52.6\",\"price\":9000}}"), false);
        assertEquals(Integer.valueOf(9000), trip.getPrice());
        // The coordinates come from "lat,lng" strings, so the destination's "29.7,52.6" yields
        // latitude 29.7.
        assertEquals(29.7, trip.getDestinationLatitude(), 1e-9);

        // 206 has no mapping of its own, a body without a code keeps Initial, and 202 maps to
        // Accepted.
        assertEquals(Response.StatusCode.NotDefinedStatusCode, Response.statusFromCode(206));
        Response noCode = new Response("{\"ok\":true}");
        assertEquals(Response.StatusCode.Initial, noCode.getStatus());
        assertEquals(Response.StatusCode.Accepted, new Response("{\"ok\":true,\"code\":202}").getStatus());
    }
}
