/*
 * Zeroes the four trip A accumulators, asks the fragment's handler to redraw through message 0,
 * and starts a BlinkTask with 1 and 2 unless one is already blinking.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

/** Long press on current_label: clears trip A's average economy. */
class TripAResetListener implements View.OnLongClickListener {

    final TripFragment target;

    TripAResetListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        target.fuelMileageA = 0;
        target.fuelMileageACount = 0;
        target.kmlMileageA = 0;
        target.kmlMileageACount = 0;
        target.handler.sendEmptyMessage(0);
        if (!target.blinking)
            new Thread(new BlinkTask(target, 1, 2)).start();
        // Returning true consumes the long press.
        return true;
    }
}
