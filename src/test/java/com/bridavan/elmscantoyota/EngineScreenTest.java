/*
 * Drives the Engine screen of a running MainActivity through its views. It connects through
 * Ui.connectedActivity(port), picks an ECU on the Main screen, runs Ui.handshake, then opens
 * Engine from the drawer and adds sensors through the Add dialog. The tests wait on the polled
 * rows, swipe and remove them, run an active test and watch a polled sensor follow it, and check
 * that the controls are off when no session exists. Most UI steps are followed by idling the main
 * looper, because clicks and selections post their work to it.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EngineScreenTest extends Ui {

    /** Opens the Engine screen from the drawer. */
    private static EngineFragment engineScreen(MainActivity activity) throws InterruptedException {
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
        // The drawer click's work is posted to the main looper. Without idling, the lookup below
        // would run before the fragment is added.
        shadowOf(Looper.getMainLooper()).idle();
        // Drawer entry 2 shows the Engine screen under the tag section_3.
        return (EngineFragment) activity.getFragmentManager().findFragmentByTag("section_3");
    }

    /** Connects, picks the ECU with the manufacturer block and active tests, and runs the handshake. */
    private static MainActivity connected() throws InterruptedException {
        MainActivity activity = Ui.connectedActivity(port);
        ((Spinner) activity.findViewById(R.id.main_category_spinner)).setSelection(1);
        // Idling lets the category's selection listener run before the ECU spinner is set.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.main_ecu_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The sensor list and active tests the tests below use come from the ECU chosen before
        // this handshake.
        Ui.handshake(activity);
        return activity;
    }

    /** Ticks the named sensors in the Add dialog and adds them. */
    private static void addSensors(EngineFragment engine, String... names) {
        engine.getView().findViewById(R.id.add_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dialog positions are taken to match indexes in engine.ecu.getSensors(). Each matching
        // name is clicked once, and a name not in that list is skipped without error.
        for (int i = 0; i < engine.ecu.getSensors().size(); i++)
            if (Arrays.asList(names).contains(engine.ecu.getSensors().get(i).name))
                dialog.getListView().performItemClick(null, i, i);
        // Only the positive button adds the ticked sensors. The looper run after it lets the
        // screen rebuild its rows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(EngineFragment engine, int i) {
        // Returns the text shown in row i's value column, unit included, as in "59 %".
        return engine.sensorRows.get(i).get("sensor_value");
    }

    @Test
    public void sensorsPollAndSwipeAndRemoveTakeRowsOff() throws Exception {
        EngineFragment engine = engineScreen(connected());
        addSensors(engine, "Coolant temperature (block)", "Battery voltage", "Engine speed");
        // One row per added sensor. The assertions below rely on row 0 being the coolant and row 2
        // the engine speed.
        assertEquals(3, engine.sensorRows.size());

        // The coolant warms up, so a later poll shows another value.
        Ui.waitFor(() -> row(engine, 0).matches("\\d+ \u00b0C"));
        // The first value is kept, so the next wait passes only after a later poll changes it.
        String first = row(engine, 0);
        Ui.waitFor(() -> !row(engine, 0).equals(first));
        assertTrue(row(engine, 2).matches("\\d+ rpm"));

        // A swipe to the right across the first row takes it off.
        ListView list = engine.getView().findViewById(R.id.engine_data);
        // y is the middle of the first row on screen. The finger moves from 10 px inside the
        // list's left edge to 80 % of its width.
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float y = at[1] + list.getChildAt(0).getHeight() / 2f, end = at[0] + list.getWidth() * 0.8f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {at[0] + 10, at[0] + 50, end, end};
        for (int i = 0; i < 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], xs[i], y, 0));
        // Two seconds of looper time let the swipe's removal finish before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, list.getAdapter().getCount());
        // With the coolant row gone, Battery voltage is now first in selectedSensors as well.
        assertEquals("Battery voltage", engine.selectedSensors.get(0).name);

        // Remove empties the list, selectedSensors and categories in one click, with no looper
        // run.
        engine.getView().findViewById(R.id.remove_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(engine.selectedSensors.isEmpty() && engine.categories.isEmpty());
    }

    @Test
    public void testRunSendsItsCommandAndTheStandInFollows() throws Exception {
        EngineFragment engine = engineScreen(connected());
        addSensors(engine, "Radiator fan duty");
        View view = engine.getView();
        ((Spinner) view.findViewById(R.id.test_spinner)).setSelection(1);
        // The looper runs so the spinner's listener takes test 1 before the seek bar is moved.
        shadowOf(Looper.getMainLooper()).idle();

        ((SeekBar) view.findViewById(R.id.test_seekbar)).setProgress(60);
        // Prev steps the value down by one from the seek bar's 60, giving the 59 % asserted next.
        view.findViewById(R.id.prev_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("59 %", ((TextView) view.findViewById(R.id.engine_test_value)).getText().toString());

        view.findViewById(R.id.run_button).performClick();
        // The run button is off while the command is in progress and comes back on after, as the
        // later wait checks.
        assertFalse(view.findViewById(R.id.run_button).isEnabled());
        // 30 02 07 3B sets the fan duty to 59 %, which the polled sensor then reads.
        Ui.waitFor(() -> row(engine, 0).equals("59 %"));
        Ui.waitFor(() -> view.findViewById(R.id.run_button).isEnabled());
        assertEquals("59 %", ((TextView) view.findViewById(R.id.engine_test_value)).getText().toString());

        // Once the link is down, the tests are off as before any session.
        MainActivity activity = (MainActivity) engine.getActivity();
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 0, 0);
        // Drawer entry 0 brings back the Main screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The Main screen, built again, shows the ECU chosen for the session.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.main_ecu_spinner)).getSelectedItemPosition());
        // The connect item toggles the link, so on a live link this click drops it.
        shadowOf(activity).clickMenuItem(R.id.connect);
        assertFalse(engineScreen(activity).getView().findViewById(R.id.run_button).isEnabled());
    }

    @Test
    public void withoutTestsTheControlsAreOff() throws Exception {
        // Before a handshake the ECU's tests are not available and the session is not live.
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).setup();
        // Built here with no connection, so this test must pause, stop and destroy it itself.
        MainActivity activity = offline.get();
        View view = engineScreen(activity).getView();
        assertEquals(activity.getString(R.string.test_mode_not_available),
                ((Spinner) view.findViewById(R.id.test_spinner)).getSelectedItem());
        // Every listed control, Add and Remove included, must be off. The value label is hidden
        // rather than disabled.
        for (int id : new int[]{R.id.test_spinner, R.id.test_seekbar, R.id.prev_button, R.id.next_button,
                R.id.run_button, R.id.add_button, R.id.remove_button})
            assertFalse(view.findViewById(id).isEnabled());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.engine_test_value).getVisibility());
        offline.pause().stop().destroy();
    }
}
