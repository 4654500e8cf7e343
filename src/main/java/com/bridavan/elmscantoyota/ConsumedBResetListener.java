package com.bridavan.elmscantoyota;

import android.view.View;

/** Long press on trip_label_alt: clears trip B's distance and fuel used. */
class ConsumedBResetListener implements View.OnLongClickListener {

    final TripFragment target;

    ConsumedBResetListener(TripFragment target) {
        this.target = target;
    }

    @Override
    public boolean onLongClick(View v) {
        target.tripB = 0;
        target.consumedB = 0;
        target.handler.sendEmptyMessage(0);
        if (!target.blinking)
            new Thread(new BlinkTask(target, 7, 8)).start();
        return true;
    }
}
