/*
 * Keeps the settings screen in step with a changed preference. It sets the summary to the chosen
 * entry text or raw value, then enables or disables dependent preferences held in
 * SettingsActivity's static fields for the fuel consumption method, connection method and unit
 * preset. A unit preset selects a fixed entry in each of six unit lists and locks them, while the
 * user preset unlocks them. The only return value is true, so every change is accepted.
 */
package com.bridavan.elmscantoyota;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * listener that updates the settings screen when a preference changes
 */
final class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {

    /**
     * Selects the entry at the given index, copies its text into the summary, and disables the
     * list so the preset's choice cannot be edited. The value must be a valid index into the
     * entries, or the array access throws.
     */
    private void selectEntry(ListPreference list, int value) {
        list.setValueIndex(value);
        list.setSummary(list.getEntries()[value]);
        list.setEnabled(false);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String stringValue = newValue.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when stringValue matches no entry value, which clears the summary.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
        } else {
            // Other preference types show the raw value as their summary.
            preference.setSummary(stringValue);
        }

        // Each fuel method enables only its own inputs among five preferences: maf enables the air
        // flow method, map enables map and air flow, and load enables load only.
        if (preference.getKey().equals("fuel_consumption_type")) {
            if (stringValue.equals("maf")) {
                SettingsActivity.injectorSizePreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.loadMethodPreference.setEnabled(false);
                SettingsActivity.mapMethodPreference.setEnabled(false);
                SettingsActivity.airFlowMethodPreference.setEnabled(true);
            } else if (newValue.equals("map")) {
                SettingsActivity.injectorSizePreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.loadMethodPreference.setEnabled(false);
                SettingsActivity.mapMethodPreference.setEnabled(true);
                SettingsActivity.airFlowMethodPreference.setEnabled(true);
            } else if (newValue.equals("load")) {
                SettingsActivity.injectorSizePreference.setEnabled(false);
                SettingsActivity.injectorCountPreference.setEnabled(false);
                SettingsActivity.loadMethodPreference.setEnabled(true);
                SettingsActivity.mapMethodPreference.setEnabled(false);
                SettingsActivity.airFlowMethodPreference.setEnabled(false);
            } else {
                // injector enables injector size and count. Any other value disables all five
                // preferences.
                if (newValue.equals("injector")) {
                    SettingsActivity.injectorSizePreference.setEnabled(true);
                    SettingsActivity.injectorCountPreference.setEnabled(true);
                } else {
                    SettingsActivity.injectorSizePreference.setEnabled(false);
                    SettingsActivity.injectorCountPreference.setEnabled(false);
                }
                SettingsActivity.loadMethodPreference.setEnabled(false);
                SettingsActivity.mapMethodPreference.setEnabled(false);
                SettingsActivity.airFlowMethodPreference.setEnabled(false);
            }
        } else if (preference.getKey().equals("connection_method")) {
            // Any value other than bluetooth or wifi leaves the four connection preferences as
            // they were.
            if (stringValue.equals("bluetooth")) {
                SettingsActivity.wifiAddressPreference.setEnabled(false);
                SettingsActivity.wifiPortPreference.setEnabled(false);
                SettingsActivity.bluetoothDevicePreference.setEnabled(true);
                SettingsActivity.bluetoothModePreference.setEnabled(true);
            } else if (stringValue.equals("wifi")) {
                SettingsActivity.wifiAddressPreference.setEnabled(true);
                SettingsActivity.wifiPortPreference.setEnabled(true);
                SettingsActivity.bluetoothDevicePreference.setEnabled(false);
                SettingsActivity.bluetoothModePreference.setEnabled(false);
            }


        } else if (preference.getKey().equals("preset_units")) {
            // Each preset picks fixed indexes into the six unit lists in this order: temperature,
            // distance, speed, pressure, volume, consumption. For example, uk gives 0, 1, 1, 1, 2,
            // 2.
            if (stringValue.equals("metric")) {
                selectEntry((ListPreference) SettingsActivity.temperatureUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.distanceUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.speedUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.pressureUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.volumeUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.consumptionUnitPreference, 0);

            } else if (stringValue.equals("usa")) {
                selectEntry((ListPreference) SettingsActivity.temperatureUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.distanceUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.speedUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.pressureUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.volumeUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.consumptionUnitPreference, 1);

            } else if (stringValue.equals("uk")) {
                selectEntry((ListPreference) SettingsActivity.temperatureUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.distanceUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.speedUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.pressureUnitPreference, 1);
                selectEntry((ListPreference) SettingsActivity.volumeUnitPreference, 2);
                selectEntry((ListPreference) SettingsActivity.consumptionUnitPreference, 2);

            } else if (stringValue.equals("african")) {
                // The same as metric, except the consumption index is 3.
                selectEntry((ListPreference) SettingsActivity.temperatureUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.distanceUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.speedUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.pressureUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.volumeUnitPreference, 0);
                selectEntry((ListPreference) SettingsActivity.consumptionUnitPreference, 3);

            } else if (stringValue.equals("user")) {
                // user re-enables all six lists and keeps whatever entries the last preset
                // selected.
                SettingsActivity.temperatureUnitPreference.setEnabled(true);
                SettingsActivity.distanceUnitPreference.setEnabled(true);
                SettingsActivity.speedUnitPreference.setEnabled(true);
                SettingsActivity.pressureUnitPreference.setEnabled(true);
                SettingsActivity.volumeUnitPreference.setEnabled(true);
                SettingsActivity.consumptionUnitPreference.setEnabled(true);
            }
        }
        // Returning true lets the preference store the new value.
        return true;
    }
}
