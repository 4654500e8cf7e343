package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Rate9600CheckListener implements CompoundButton.OnCheckedChangeListener {

    final ScannerFragment fragment;

    Rate9600CheckListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * At least one rate stays ticked: unticking the last one ticks it again, and message 5
     * tells why.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked && !fragment.rate10400Check.isChecked()) {
            button.setChecked(true);
            fragment.refuse(R.string.rate_required);
        }
    }
}
