/*
 * One button both starts and stops an address scan. Without a connection it only shows a toast;
 * while the scan thread is alive it interrupts it; otherwise it copies the spinner and checkbox
 * choices into the fragment's fields before startScan, because the new ScanTask reads them at
 * once.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.Toast;

class ScanButtonListener implements View.OnClickListener {

    final ScannerFragment fragment;

    ScanButtonListener(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.callbacks.isConnected()) {
            fragment.callbacks.showToast(fragment.getString(R.string.error_toast_no_connection), Toast.LENGTH_SHORT);
            return;
        }
        fragment.callbacks.setSessionLive(false);

        if (fragment.scanThread != null && fragment.scanThread.isAlive()) {
            // Stop
            fragment.scanThread.interrupt();
            // ScanTask sends no message when interrupted, so message 2 here restores the ready
            // status and the start caption.
            fragment.handler.sendEmptyMessage(2);
        } else {
            // Start
            fragment.scanButton.setText(fragment.getActivity().getString(R.string.scan_button_stop_caption));
            fragment.startAddress = fragment.startAddressSpinner.getSelectedItemPosition();
            fragment.endAddress = fragment.endAddressSpinner.getSelectedItemPosition();
            // Both protocol boxes give {0, 1, 2}, so each address is tried three ways before the
            // next one.
            if (fragment.isoInitCheck.isChecked() && fragment.iso9141Check.isChecked())
                fragment.protocols = new int[]{0, 1, 2};
            else if (fragment.isoInitCheck.isChecked())
                fragment.protocols = new int[]{0, 1};
            else if (fragment.iso9141Check.isChecked())
                fragment.protocols = new int[]{2};
            // Both rate boxes give {9600, 10400}; otherwise the single rate is 9600 if that box is
            // checked, else 10400.
            if (fragment.rate9600Check.isChecked() && fragment.rate10400Check.isChecked())
                fragment.rates = new int[]{9600, 10400};
            else {
                fragment.rates = new int[1];
                if (fragment.rate9600Check.isChecked())
                    fragment.rates[0] = 9600;
                else
                    fragment.rates[0] = 10400;
            }
            fragment.startScan();
        }
    }
}
