/*
 * Drives the trouble-code screen against the test port after the handshake: it reads codes, checks
 * the rows and the warning lamp, then clears through the confirmation dialog and sees an empty
 * re-read. Two late paths follow: a re-read message delivered after the screen has been left, and
 * a clear dialog rebuilt when the activity is recreated, whose Yes must only close it.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DtcScreenTest extends Ui {

    /** Waits until the read has ended: progress hidden, the status shows the given result. */
    private static void waitForRead(MainActivity a, String result) throws Exception {
        // Both parts must hold at once, so a status left over from an earlier read does not end
        // the wait while the progress bar is still showing.
        Ui.waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE
                && ((TextView) a.findViewById(R.id.dtc_status_text)).getText().toString().equals(result));
    }

    @SuppressWarnings("unchecked")
    private static String row(ListView list, int i) {
        // Each row is a map from column keys to text; a missing column prints as "null" in the
        // joined string.
        Map<String, String> m = (Map<String, String>) list.getAdapter().getItem(i);
        return m.get("dtc_code") + " " + m.get("dtc_description") + " " + m.get("dtc_current") + " "
                + m.get("dtc_history") + " " + m.get("dtc_pending") + " " + m.get("dtc_freeze");
    }

    @Test
    public void readsCodesThenClearsAndRereads() throws Exception {
        MainActivity a = Ui.connectedActivity(port);
        Ui.handshake(a);
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        Ui.waitFor(() -> a.findViewById(R.id.dtc_list) != null);
        waitForRead(a, "2 stored codes");
        ListView list = a.findViewById(R.id.dtc_list);
        // Three rows for "2 stored codes": P0133 and P0171 are current, and P0300 is only pending.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("P0133 O2 Sensor Circuit Slow Response (Bank 1 Sensor 1) Current History null Freeze frame", row(list, 0));
        assertEquals("P0171 System Too Lean (Bank 1) Current null null null", row(list, 1));
        assertEquals("P0300 Random/Multiple Cylinder Misfire Detected null null Pending null", row(list, 2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.mil_lamp).getVisibility());

        shadowOf(a).clickMenuItem(R.id.clear_dtc);
        // Runs the dialog transaction now, so the dialog can be found by its tag.
        a.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("clear_dtc_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRead(a, "0 stored codes");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.mil_lamp).getVisibility());

        // A re-read still queued when the screen is left is dropped.
        Handler handler = ((DtcFragment) a.getFragmentManager().findFragmentByTag("section_1")).handler;
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 2, 2);
        // Sent to the old screen's handler after the switch; no assertion follows, so the test
        // only needs the idle below to finish without an exception.
        handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();

        // A clear dialog the system recreates has lost its screen and session: Yes only closes it.
        ((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        Ui.waitFor(() -> a.findViewById(R.id.dtc_list) != null);
        shadowOf(a).clickMenuItem(R.id.clear_dtc);
        // Recreating the activity rebuilds the shown dialog under the same tag in the new
        // activity's fragment manager.
        MainActivity b = Ui.controller.recreate().get();
        b.getFragmentManager().executePendingTransactions();
        dialog = (DialogFragment) b.getFragmentManager().findFragmentByTag("clear_dtc_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes closed the dialog even though its screen and session were gone.
        assertNull(b.getFragmentManager().findFragmentByTag("clear_dtc_dialog"));
    }
}
