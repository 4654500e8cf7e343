/*
 * Zeroes the four trip B accumulators, asks the fragment's handler to redraw through message 0,
 * and starts a BlinkTask with 3 and 4 unless one is already blinking.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

/** Long press on average_label: clears trip B's average economy. */
class TripBResetListener implements View.OnLongClickListener {

    final TripFragment target;

    TripBResetListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        target.fuelMileageB = 0;
        target.fuelMileageBCount = 0;
        target.kmlMileageB = 0;
        target.kmlMileageBCount = 0;
        target.handler.sendEmptyMessage(0);
        if (!target.blinking)
            new Thread(new BlinkTask(target, 3, 4)).start();
        // Returning true consumes the long press.
        return true;
    }
}
