/*
 * Saves the Bluetooth device the user tapped in the discovered-device list and returns its address
 * to the calling activity. Before finishing the activity it stops discovery and stores the address
 * and the auto-connect checkbox state in preferences.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final DeviceListActivity activity;
    
    DeviceClickListener(DeviceListActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            String macAddress;
            
            // A Bluetooth address written as six colon-separated hex pairs, such as
            // 00:11:22:33:44:55, is exactly 17 characters. Rows with any other text, such as the
            // "none found" placeholder row, are ignored.
            if(((TextView) v.findViewById(R.id.device_address)).getText().toString().length() != 17){
                    return;
            }

            activity.bluetoothAdapter.cancelDiscovery();

            macAddress = ((TextView) v.findViewById(R.id.device_address)).getText().toString();

            Intent intent = new Intent();

            intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, macAddress);

            // Both values are written before finish(), so the preferences already hold them when
            // the result reaches the caller.
            activity.prefs.edit().putBoolean("autoconnect", activity.autoConnectCheckBox.isChecked()).apply();
            activity.prefs.edit().putString("deviceaddress", macAddress).apply();
            
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();

    }

}
