/*
 * Fills a list of maps keyed device_name and device_address from the paired devices and binds it
 * through a SimpleAdapter to device_row. It also registers a DeviceDiscoveryReceiver for found
 * devices and for the end of a scan. The scan button's DeviceListClickListener and the list's
 * DeviceClickListener are given this activity, so they and the receiver can reach its
 * package-visible fields and startDiscovery. onDestroy stops any scan and removes the receiver
 * that onCreate registered.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices, then those a scan finds; the device tapped goes back to the
 * caller as EXTRA_DEVICE_ADDRESS (DeviceClickListener).
 */
public class DeviceListActivity extends Activity {

    /**
     * Result extra key; its value is the same string as the device_address map key.
     */
    static final String EXTRA_DEVICE_ADDRESS = "device_address";

    BluetoothAdapter bluetoothAdapter;
    SharedPreferences prefs;
    CheckBox autoConnectCheckBox;
    /**
     * Each row map must use the two keys that the adapter's from array binds to the device_name
     * and device_address views, or the row shows empty.
     */
    ArrayList<HashMap<String, String>> deviceList;
    SimpleAdapter deviceAdapter;
    ProgressBar progressBar;
    Button scanButton;
    private DeviceDiscoveryReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoConnectCheckBox = findViewById(R.id.autoconnect_checkbox);
        // The checkbox starts from the saved autoconnect preference, false when it was never
        // saved.
        autoConnectCheckBox.setChecked(prefs.getBoolean("autoconnect", false));
        progressBar = findViewById(R.id.device_progress);
        scanButton = findViewById(R.id.device_scan_button);
        scanButton.setOnClickListener(new DeviceListClickListener(this));

        // Paired devices first (the set is null on error).
        deviceList = new ArrayList<>();
        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                HashMap<String, String> map = new HashMap<>();
                map.put("device_name", device.getName());
                map.put("device_address", device.getAddress());
                deviceList.add(map);
            }
        }
        deviceAdapter = new SimpleAdapter(this, deviceList, R.layout.device_row,
                new String[]{"device_name", "device_address"}, new int[]{R.id.device_name, R.id.device_address});
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(new DeviceClickListener(this));

        // Registered here and unregistered in onDestroy; moving one without the other unbalances
        // them, and unregisterReceiver throws for a receiver that is not registered.
        receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is adapter-wide and keeps running after the activity is gone unless it is
        // cancelled here.
        bluetoothAdapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    /** Shows the progress and scanning title (DeviceDiscoveryReceiver undoes both) and starts a scan. */
    void startDiscovery() {
        progressBar.setVisibility(View.VISIBLE);
        setTitle(R.string.device_scanning);
        // A scan already running is cancelled first, so each call begins a fresh one.
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }
}
