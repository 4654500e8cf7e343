/*
 * Tests the Trip screen's figures: distances and fuel consumed growing during a live session,
 * labels and number formats in the chosen units, totals kept across leaving and reopening the
 * screen, and the long-press reset of each figure. Figures are read from TripFragment fields and
 * stored in the default shared preferences under keys such as trip_a and odometer. The second test
 * seeds those keys and works with no link. An activity built by a test is kept in offline, so
 * closeOffline can tear it down even when an assertion fails.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TripScreenTest extends Ui {

    private ActivityController<MainActivity> offline;

    @After
    public void closeOffline() {
        if (offline != null)
            offline.pause().stop().destroy();
    }

    /** Picks a drawer entry (2 Engine, 3 Trip) and returns the Trip screen when it shows. */
    private static TripFragment open(MainActivity activity, int entry) {
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, entry, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // For entries other than 3 the result is not the shown screen, and callers ignore it.
        return (TripFragment) activity.getFragmentManager().findFragmentByTag("section_6");
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static String text(TripFragment trip, int id) {
        return ((TextView) trip.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void ticksGrowTheTripsInTheChosenUnitsAndTotalsSurviveReopening() throws Exception {
        // km/L, miles, the distance-based average.
        prefs().putString("consumption_units", "3").putString("distance_units", "1").putString("average_mode", "1").commit();
        // The unit keys are written before connecting, so the screen opens in km/L and miles.
        MainActivity activity = Ui.connectedActivity(port);
        Ui.handshake(activity);
        TripFragment trip = open(activity, 3);
        assertEquals("Instant km/L", text(trip, R.id.instant_economy_label));
        assertEquals("Trip A, mi", text(trip, R.id.trip_label_a));

        // The stand-in idles 10 s, then drives off.
        Ui.waitFor(() -> trip.tripA > 0 && trip.consumedA > 0);
        // tripA is held in kilometres and shown in miles to one place by dividing by 1.609. For
        // example, 3.2 km shows as 2.0.
        assertEquals(String.format("%.1f", trip.tripA / 1.609), text(trip, R.id.trip_value_a));
        double kml = trip.tripA / trip.consumedA; // shown to three places
        // Below 10 km/L the average gets two places, and from 10 up one place. For example, 9.876
        // shows as 9.88 and 12.34 as 12.3.
        assertEquals(kml < 10 ? String.format("%.2f", kml) : String.format("%.1f", kml), text(trip, R.id.average_economy_value));

        double tripA = trip.tripA, consumedA = trip.consumedA;
        open(activity, 2);
        TripFragment reopened = open(activity, 3);
        // Reopening gives a new fragment whose totals, read back, are at least the earlier ones.
        // The comparison is done in float because the totals are stored as floats.
        assertTrue(reopened != trip && reopened.tripA >= (float) tripA && reopened.consumedA >= (float) consumedA);

        // Once the link is down, a reset clears its own figures and no others.
        open(activity, 0);
        // Main is opened first, then the connect item drops the link, since it toggles.
        shadowOf(activity).clickMenuItem(R.id.connect);
        TripFragment offlineTrip = open(activity, 3);
        double odometer = offlineTrip.odometer;
        // A long press on the second trip label clears trip B, and the odometer must keep its
        // value.
        offlineTrip.getView().findViewById(R.id.trip_label_alt).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, offlineTrip.tripB, 0);
        assertEquals(odometer, offlineTrip.odometer, 0);
    }

    @Test
    public void eachLongPressResetsItsFigures() throws Exception {
        // Every stored figure gets a distinct non-zero value, so each reset below can be seen
        // clearing only its own figures.
        prefs().putFloat("consumption_average_a", 7f).putLong("consumption_average_a_count", 5)
                .putFloat("consumption_average_b_kml", 12f).putLong("consumption_average_b_kml_count", 5)
                .putFloat("trip_a", 30f).putFloat("consumed_total_a", 2f).putFloat("trip_b", 40f)
                .putFloat("consumed_total_b", 3f).putFloat("odometer", 1234f).commit();
        // Kept in the field so closeOffline tears it down after the test.
        offline = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = offline.get();
        TripFragment trip = open(activity, 3);
        View view = trip.getView();

        // The current label resets both trip A averages and their counts, and leaves the B km/L
        // count at 5.
        view.findViewById(R.id.current_label).performLongClick();
        assertEquals(0, trip.fuelMileageA + trip.fuelMileageACount + trip.kmlMileageA + trip.kmlMileageACount, 0);
        assertEquals(5, trip.kmlMileageBCount);
        // The figure blinks: hidden, then shown again.
        View average = view.findViewById(R.id.average_economy_value);
        Ui.waitFor(() -> average.getVisibility() == View.INVISIBLE);
        // The wait also needs blinking cleared, so the blink has fully ended rather than only
        // reached its visible phase.
        Ui.waitFor(() -> average.getVisibility() == View.VISIBLE && !trip.blinking);

        // Each later label resets only its own figures: the average label the B km/L average,
        // trip_label trip A, trip_label_alt trip B, and the odometer label the odometer.
        view.findViewById(R.id.average_label).performLongClick();
        assertEquals(0, trip.kmlMileageB + trip.kmlMileageBCount, 0);
        view.findViewById(R.id.trip_label).performLongClick();
        assertEquals(0, trip.tripA + trip.consumedA, 0);
        assertEquals(40, trip.tripB, 0);
        view.findViewById(R.id.trip_label_alt).performLongClick();
        assertEquals(0, trip.tripB + trip.consumedB, 0);
        assertEquals(1234, trip.odometer, 0);
        view.findViewById(R.id.odometer_label).performLongClick();
        // The odometer text shows 0 only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, trip.odometer, 0);
        assertEquals("0", text(trip, R.id.odometer_value));

        // Back from Settings, the labels follow the units that the values use.
        prefs().putString("distance_units", "1").commit();
        // Pause then resume, as on return from Settings, makes the screen pick up the stored
        // distance unit.
        offline.pause().resume();
        assertEquals("Trip A, mi", text(trip, R.id.trip_label_a));

        // The screen saves its figures when it is left (over this stale value) and reads them back; a
        // tick still queued for it then is dropped.
        prefs().putFloat("trip_a", 9f).commit();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
        // A tick (message 0) is queued for the screen just left. Running the looper must not let
        // it change the saved figures.
        trip.handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        TripFragment reopened = open(activity, 3);
        // All figures read back as zero, so the saved values replaced the stale 9 and were loaded.
        assertEquals(0, reopened.tripA + reopened.tripB + reopened.odometer + reopened.fuelMileageACount, 0);
    }
}
