package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class Rate10400CheckListener implements CompoundButton.OnCheckedChangeListener {

    final ScannerFragment fragment;

    Rate10400CheckListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * At least one rate stays ticked: unticking the last one ticks it again, and message 5
     * tells why.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (!isChecked && !fragment.rate9600Check.isChecked()) {
            button.setChecked(true);
            fragment.refuse(R.string.rate_required);
        }
    }
}
