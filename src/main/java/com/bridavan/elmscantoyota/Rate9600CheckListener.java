package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;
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
            Message message = fragment.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("show_toast", fragment.getString(R.string.rate_required));
            message.setData(bundle);
            fragment.handler.sendMessage(message);
        }
    }
}
