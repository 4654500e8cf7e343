package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;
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
            Message message = fragment.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("show_toast", fragment.getString(R.string.end_below_start));
            message.setData(bundle);
            fragment.handler.sendMessage(message);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
