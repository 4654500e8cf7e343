package com.bridavan.elmscantoyota;

import android.view.View;

/** Long press on trip_label: clears trip A's distance and fuel used. */
class ConsumedAResetListener implements View.OnLongClickListener {

    final TripFragment target;

    ConsumedAResetListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        target.tripA = 0;
        target.consumedA = 0;
        target.handler.sendEmptyMessage(0);
        // connected doubles as a busy flag, so a long click during a blink starts no second one.
        if (!target.connected)
            new Thread(new BlinkTask(target, 5, 6)).start();
        return true;
    }
}
