package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class IsoInitCheckListener implements CompoundButton.OnCheckedChangeListener {

    final ScannerFragment fragment;

    IsoInitCheckListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * At least one protocol stays ticked: unticking the last one ticks it again, and message 5
     * tells why.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked && !fragment.iso9141Check.isChecked()) {
            button.setChecked(true);
            fragment.refuse(R.string.protocol_required);
        }
    }
}
