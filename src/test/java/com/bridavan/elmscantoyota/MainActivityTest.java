/*
 * Tests how MainActivity makes and drops its adapter link. It covers WiFi through
 * Ui.connectedActivity(port), Bluetooth to a device picked in DeviceListActivity, and connecting
 * at start from a saved address with autoconnect on. The Bluetooth test also sends a console
 * command, reads it at the socket's far end, answers it, and closes the input to check the
 * lost-link toast. The link changes asynchronously, so connection state from isConnected is
 * checked through Ui.waitFor.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Ui {

    /**
     * One fixed address serves both as the picked device and the saved one.
     */
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the Bluetooth paths find the permission granted and the shadow
        // adapter enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Opens the drawer from the home button, picks Console and sends cmd from its input. */
    private static void console(MainActivity activity, String cmd) {
        // Home opens the drawer. Entry 4 picks Console, which must also close the drawer and set
        // the title.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isDrawerOpen());
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isDrawerOpen());
        assertEquals("Console", activity.getTitle().toString());
        ((EditText) activity.findViewById(R.id.command_input)).setText(cmd);
        activity.findViewById(R.id.send_button).performClick();
    }

    private static boolean logged(MainActivity activity, String text) {
        ListView log = activity.findViewById(R.id.console_list);
        // Only the newest console entry is checked, so the text must be in the latest line; an
        // empty log gives false.
        return log.getCount() > 0 && log.getAdapter().getItem(log.getCount() - 1).toString().contains(text);
    }

    @Test
    public void wifiLinkConnectsAndFreesTheStandInOnDisconnect() throws Exception {
        MainActivity activity = Ui.connectedActivity(port);
        assertEquals("Adapter connected", ShadowToast.getTextOfLatestToast());
        // The connect item toggles the link. The first click drops it at once, and the second
        // reconnects and is waited for.
        shadowOf(activity).clickMenuItem(R.id.connect);
        assertFalse(activity.isConnected());
        shadowOf(activity).clickMenuItem(R.id.connect);
        Ui.waitFor(activity::isConnected);
    }

    @Test
    public void bluetoothLinkToPickedDeviceUntilTheFarEndHangsUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.connect);
        // With no device saved, connect starts DeviceListActivity for a result. The address
        // returned in the extra makes the app connect.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
        Ui.waitFor(activity::isConnected);

        // The serial port profile UUID. The test expects this socket's streams to be the ones the
        // app uses for MAC.
        BluetoothSocket far = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        console(activity, "ATI");
        InputStream sent = shadowOf(far).getOutputStreamSink();
        byte[] command = new byte[4];
        // A read may return fewer bytes than asked, so the loop reads until all four of "ATI\r"
        // have arrived.
        for (int n = 0; n < 4; )
            n += sent.read(command, n, 4 - n);
        assertEquals("ATI\r", new String(command));
        // The answer ends with the > prompt that closes an ELM327 reply.
        shadowOf(far).getInputStreamFeeder().write("ELM327 v1.5\r\r>".getBytes());
        Ui.waitFor(() -> logged(activity, "ELM327 v1.5"));

        // Closing the feeder ends the app's input stream, which the app must report as a lost
        // connection.
        shadowOf(far).getInputStreamFeeder().close();
        Ui.waitFor(() -> !activity.isConnected());
        assertEquals("Adapter connection lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDeviceWithAutoconnectConnectsAtStart() throws Exception {
        // Stored before setup, so the activity finds the address and the autoconnect flag as it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("deviceaddress", MAC).putBoolean("autoconnect", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor(activity::isConnected);
    }
}
