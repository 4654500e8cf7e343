/*
 * Long-pressing zeroes tripA and consumedA, sends handler message 0, and starts a BlinkTask with
 * messages 5 and 6 unless one is already blinking.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class ClearLongClickListener implements View.OnLongClickListener {

    final TripFragment target;

    ClearLongClickListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        // Clear trip A
        target.tripA = 0;
        target.consumedA = 0;
        target.handler.sendEmptyMessage(0);
        if (!target.blinking)
            new Thread(new BlinkTask(target, 5, 6)).start();
        return true;
    }
}
