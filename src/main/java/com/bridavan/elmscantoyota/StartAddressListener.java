package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class StartAddressListener implements AdapterView.OnItemSelectedListener {

    final ScannerFragment fragment;

    StartAddressListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Keeps the start at or below the end: a start above it is set back to the end address, and
     * message 5 tells why.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        int other = fragment.endAddressSpinner.getSelectedItemPosition();
        if (pos > other) {
            fragment.startAddressSpinner.setSelection(other);
            fragment.refuse(R.string.start_above_end);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
