/*
 * Starts device discovery on click and disables the clicked view, so further presses do nothing
 * while it stays disabled.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class DeviceListClickListener implements View.OnClickListener {
    final DeviceListActivity activity;

    DeviceListClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startDiscovery();
        v.setEnabled(false);
    }
}
