/*
 * Fills the device list of DeviceListActivity from Bluetooth discovery broadcasts. Each found
 * device that is not already bonded becomes one name/address map in the activity's list, and the
 * adapter is refreshed. When discovery finishes, the scan controls are restored; if the list is
 * still empty, a single placeholder row is added.
 */
package com.bridavan.elmscantoyota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.HashMap;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
    final DeviceListActivity activity;
    
    DeviceDiscoveryReceiver(DeviceListActivity activity){
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HashMap<String, String> map;

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonded devices are skipped here, so only unpaired devices found by the scan are
                // added.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    return;
                }
                // The keys "device_name" and "device_address" must match the keys the list adapter
                // reads; DeviceClickListener looks up the address view by R.id.device_address.
                map = new HashMap<String, String>();
                map.put("device_name", device.getName());
                map.put("device_address", device.getAddress());
                activity.deviceList.add(map);
                activity.deviceAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                activity.progressBar.setVisibility(View.GONE);
                activity.scanButton.setEnabled(true);
                activity.setTitle(R.string.select_device);
                // The placeholder has a name but no address, so DeviceClickListener's 17-character
                // check makes it unselectable.
                if (activity.deviceAdapter.getCount() == 0) {
                    String noDevices = activity.getResources().getText(R.string.none_found).toString();
                    map = new HashMap<String, String>();
                    map.put("device_name", noDevices);
                    activity.deviceList.add(map);
                    activity.deviceAdapter.notifyDataSetChanged();
                }
            }
        }

}
