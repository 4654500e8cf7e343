/*
 * Saves the auto-connect preference whenever the switch changes. Turning it on also stores the
 * currently selected category and ECU numbers. Turning it off leaves those stored numbers as they
 * were.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MainFragment.Connection_Status_Dialog dialog;

    AutoConnectSwitchListener(MainFragment.Connection_Status_Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            dialog.prefs.edit().putInt("autoconnectcategorynumber", dialog.parent.callbacks.getSelectedCategory()).apply();
            dialog.prefs.edit().putInt("autoconnectecunumber", dialog.parent.callbacks.getSelectedEcu()).apply();
        }
        // This is written for both on and off, so the stored flag matches the switch after every
        // change.
        dialog.prefs.edit().putBoolean("switchintofuelconsumption", isChecked).apply();
    }
}
