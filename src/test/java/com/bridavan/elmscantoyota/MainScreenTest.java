/*
 * Checks the Main screen after connect and handshake: the status text, the info rows read as label
 * plus value, the check-engine image and the connection-status dialog. It also covers the connect
 * button when no adapter link exists. The dialog's two check boxes must be stored in the default
 * shared preferences and take the app to the Trip screen.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.*;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Ui {

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void connectRunsHandshakeIntoInfoRows() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        Ui.handshake(a);
        assertEquals("Online", text(a, R.id.status_main));
        // Rows 0, 2, 3 and 4 are each read as label and value joined by a space; row 1 is not
        // checked.
        assertEquals("Model EA15 (Compact sedan)", text(a, R.id.label_info_row_0) + " " + text(a, R.id.value_info_row_0));
        assertEquals("VIN 0SMEA15KX5T012345", text(a, R.id.label_info_row_2) + " " + text(a, R.id.value_info_row_2));
        assertEquals("Calibration ID SE18A0412", text(a, R.id.label_info_row_3) + " " + text(a, R.id.value_info_row_3));
        assertEquals("DTCs 2 stored codes", text(a, R.id.label_info_row_4) + " " + text(a, R.id.value_info_row_4));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_check_engine).getVisibility());
        // The status dialog must be gone once the handshake has finished.
        assertNull(a.getFragmentManager().findFragmentByTag("connection_status_dialog"));

        // A handshake that ends while the app is paused closes its dialog on resume; the next one runs whole.
        a.findViewById(R.id.button_connect).performClick();
        // The button adds the status dialog by a fragment transaction. Running pending
        // transactions makes it present before the pause.
        a.getFragmentManager().executePendingTransactions();
        // Pausing here makes the session come up while the app is paused. A second full handshake
        // after resume must also leave no dialog behind.
        Ui.controller.pause();
        Ui.waitFor(a::isSessionLive);
        Ui.controller.resume();
        Ui.handshake(a);
        assertNull(a.getFragmentManager().findFragmentByTag("connection_status_dialog"));
    }

    @Test
    public void withoutAdapterLinkConnectOnlyToasts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.button_connect).performClick();
        a.getFragmentManager().executePendingTransactions();
        // Without a link, the button only shows this toast and never adds the dialog.
        assertEquals("No adapter is connected", ShadowToast.getTextOfLatestToast());
        assertNull(a.getFragmentManager().findFragmentByTag("connection_status_dialog"));
    }

    @Test
    public void dialogBoxesStoreKeysAndSwitchToTrip() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        a.findViewById(R.id.button_connect).performClick();
        a.getFragmentManager().executePendingTransactions();
        View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("connection_status_dialog")).getView();
        ((CheckBox) dialog.findViewById(R.id.checkBoxAutoConnectOnStart)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBoxSwitchIntoFuel)).setChecked(true);
        // The boxes are ticked while the handshake runs. The wait ends when the Trip screen, tag
        // section_6, has been added.
        Ui.waitFor(() -> a.getFragmentManager().findFragmentByTag("section_6") != null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertTrue(prefs.getBoolean("autoconnectonstart", false) && prefs.getBoolean("switchintofuelconsumption", false));
        // The stored ECU number must equal the activity's selected ECU; -1 is read only if nothing
        // was saved.
        assertEquals(a.getSelectedEcu(), prefs.getInt("autoconnectecunumber", -1));
        assertTrue(a.isSessionLive());
    }
}
