/*
 * Mirrors an auto-connect checkbox into the dialog's shared preferences. When it is checked, it
 * also saves the currently selected category and ECU numbers.
 */
package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectCheckListener implements CompoundButton.OnCheckedChangeListener {

    final MainFragment.Connection_Status_Dialog dialog;

    AutoConnectCheckListener(MainFragment.Connection_Status_Dialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking keeps the last saved numbers and only clears the flag.
        if (isChecked) {
            dialog.prefs.edit().putInt("autoconnectcategorynumber", dialog.parent.callbacks.getSelectedCategory()).apply();
            dialog.prefs.edit().putInt("autoconnectecunumber", dialog.parent.callbacks.getSelectedEcu()).apply();
        }
        dialog.prefs.edit().putBoolean("autoconnectonstart", isChecked).apply();
    }
}
