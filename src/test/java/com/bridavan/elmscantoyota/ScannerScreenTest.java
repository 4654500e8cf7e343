/*
 * Drives the Scanner screen over the connected adapter. It covers a scan across a chosen address
 * range, stopping a scan, and the rules on the screen's check boxes and address spinners. The
 * tests reach into ScannerFragment fields for its spinners, check boxes, button, scan thread and
 * handler, and read the status and results from its views. A scan runs on scanThread, so its end
 * is detected by that thread no longer being alive, together with the status text.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest extends Ui {

    /** Connects and opens the Scanner from the drawer (entry 5). */
    private static ScannerFragment open() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // The drawer click's work is posted, so the test waits for the scan button to exist
        // instead of idling once.
        Ui.waitFor(() -> a.findViewById(R.id.scan_button) != null);
        // Drawer entry 5 shows the Scanner under the tag section_9.
        return (ScannerFragment) a.getFragmentManager().findFragmentByTag("section_9");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling lets the spinner's selection listener run, and that listener may reject the
        // choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanOfSmallRangeListsAnsweringUnits() throws Exception {
        ScannerFragment f = open();
        // A range two positions wide, 0x0F to 0x10.
        select(f.startAddressSpinner, 0x0F);
        select(f.endAddressSpinner, 0x10);
        f.scanButton.performClick();
        // The wait ends only when the scan thread has ended and the status reads Ready.
        Ui.waitFor(() -> !f.scanThread.isAlive() && text(f.getView(), R.id.status_textview).equals("Ready"));
        ListView results = (ListView) f.getView().findViewById(R.id.result_list);
        // Two answering rows: row 0 is the engine at address 10 with 5 baud init, and row 1 must
        // carry the fast-init caption.
        assertEquals(2, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Address 10 - Engine", text(row, R.id.title_textview));
        assertEquals("rate 10400, protocol ISO-14230 5 baud init", text(row, R.id.caption_textview));
        row = results.getAdapter().getView(1, null, results);
        assertEquals("rate 10400, protocol ISO-14230 fast init", text(row, R.id.caption_textview));
    }

    @Test
    public void stopEndsScan() throws Exception {
        ScannerFragment f = open();
        f.scanButton.performClick();
        // The scan must have posted a Trying address status before the same button is pressed
        // again as Stop.
        Ui.waitFor(() -> text(f.getView(), R.id.status_textview).startsWith("Trying address"));
        assertEquals("Stop", f.scanButton.getText().toString());
        f.scanButton.performClick();
        Ui.waitFor(() -> !f.scanThread.isAlive());
        // After the thread ends, the looper runs so the Ready status and the Scan label show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ready", text(f.getView(), R.id.status_textview));
        assertEquals("Scan", f.scanButton.getText().toString());

        // A status message still queued when the screen is left is dropped.
        ((ListView) f.getActivity().findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        // Message 2 is queued after the drawer has moved to entry 2. The test passes only if the
        // looper handles it without error once the screen is gone.
        f.handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lastProtocolRateAndStartAboveEndAreRefused() throws Exception {
        ScannerFragment f = open();
        f.isoInitCheck.setChecked(false);
        f.iso9141Check.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Unchecking the last checked protocol is undone and explained by a toast; the same rule
        // holds for rates.
        assertTrue(f.iso9141Check.isChecked());
        assertEquals("At least one protocol must stay selected.", ShadowToast.getTextOfLatestToast());
        f.rate10400Check.setChecked(false);
        f.rate9600Check.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f.rate9600Check.isChecked());
        assertEquals("At least one rate must stay selected.", ShadowToast.getTextOfLatestToast());
        select(f.endAddressSpinner, 0x05);
        select(f.startAddressSpinner, 0x10);
        // A start address set above the end is put back to the end's position, 0x05.
        assertEquals(0x05, f.startAddressSpinner.getSelectedItemPosition());
        assertEquals("The start address cannot be above the end address.", ShadowToast.getTextOfLatestToast());
    }
}
