package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class EndAddressListener implements AdapterView.OnItemSelectedListener {

    final ScannerFragment fragment;

    EndAddressListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Keeps the end at or above the start: an end below it is set back to the start address, and
     * message 5 tells why.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int other = fragment.startAddressSpinner.getSelectedItemPosition();
        if (pos < other) {
            fragment.endAddressSpinner.setSelection(other);
            fragment.refuse(R.string.end_below_start);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
