package com.bridavan.elmscantoyota;

import android.widget.CompoundButton;

class AutoConnectSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MainFragment.Connection_Status_Dialog d;

    AutoConnectSwitchListener(MainFragment.Connection_Status_Dialog d) {
        this.d = d;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The category and ECU are saved only when switched on. Switching off keeps the old
        // numbers and only stores false below.
        if (isChecked) {
            d.prefs.edit().putInt("autoconnectcategorynumber", d.parent.callbacks.getSelectedCategory()).apply();
            d.prefs.edit().putInt("autoconnectecunumber", d.parent.callbacks.getSelectedEcu()).apply();
        }
        d.prefs.edit().putBoolean("switchintofuelconsumption", isChecked).apply();
    }
}
