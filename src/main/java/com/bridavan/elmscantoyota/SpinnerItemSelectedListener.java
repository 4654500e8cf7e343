package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final MainFragment owner;

    SpinnerItemSelectedListener(MainFragment fragment) {
        owner = fragment;
    }


    /**
     * populates the ecu list selector based on the selected category in the first dropdown
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Refills the ECU list for category pos.
        owner.updateEcuSpinner(pos);
        // restoreSavedEcu is one-shot. The first selection restores the saved ECU, and every later
        // category change resets to the first ECU.
        if (owner.restoreSavedEcu) {
            owner.ecuSpinner.setSelection(owner.callbacks.getSelectedEcu());
        } else owner.ecuSpinner.setSelection(0);
        owner.restoreSavedEcu = false;
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
