package com.bridavan.elmscantoyota;

/**
 * Long press on trip_label: clears trip A's distance and fuel used and blinks them, which is what
 * ClearLongClickListener (rpm_label) does.
 */
class ConsumedAResetListener extends ClearLongClickListener {

    ConsumedAResetListener(TripFragment target) {
        super(target);
    }
}
