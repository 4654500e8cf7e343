package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Iso9141CheckListener implements CompoundButton.OnCheckedChangeListener {

    final ScannerFragment fragment;

    Iso9141CheckListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * At least one protocol stays ticked: unticking the last one ticks it again, and message 5
     * tells why.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked && !fragment.isoInitCheck.isChecked()) {
            button.setChecked(true);
            fragment.refuse(R.string.protocol_required);
        }
    }
}
