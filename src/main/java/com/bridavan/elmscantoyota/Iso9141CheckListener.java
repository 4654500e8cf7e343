package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;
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
            Message message = fragment.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("show_toast", fragment.getString(R.string.protocol_required));
            message.setData(bundle);
            fragment.handler.sendMessage(message);
        }
    }
}
