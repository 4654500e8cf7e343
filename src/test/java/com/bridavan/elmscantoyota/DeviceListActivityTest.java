/*
 * Runs a Bluetooth device pick under Robolectric. One bonded device and one found by a simulated
 * scan give two list rows. Tapping the found one with autoconnect ticked finishes the activity
 * with RESULT_OK and its address, and stores the address and the autoconnect flag in the default
 * preferences.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void deviceFoundByScanIsReturnedAndSaved() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One paired device, so the list holds one row before the scan.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
        DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
        activity.findViewById(R.id.device_scan_button).performClick();
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        // The finished broadcast ends the scan, and the scan button is then expected to be enabled
        // again.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Delivers the queued broadcasts before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(activity.scanButton.isEnabled());

        ((CheckBox) activity.findViewById(R.id.autoconnect_checkbox)).setChecked(true);
        // Row 1 is the scanned device, after the bonded one; a real row view is passed with the
        // click.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("66:77:88:99:AA:BB", shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("66:77:88:99:AA:BB", prefs.getString("deviceaddress", ""));
        assertTrue(prefs.getBoolean("autoconnect", false));
    }
}
