package com.bridavan.elmscantoyota;

import android.view.View;

/**
 * Long press on odometer_label: clears the odometer. The handler has no hide / show pair for the
 * odometer, so it does not blink; message 0 shows the new value.
 */
class OdometerResetListener implements View.OnLongClickListener {

    final TripFragment target;

    OdometerResetListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        target.odometer = 0;
        target.handler.sendEmptyMessage(0);
        return true;
    }
}
