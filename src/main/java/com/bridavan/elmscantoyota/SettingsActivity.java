/*
 * Builds the settings screen from the preferences resource, looks up fifteen keys into static
 * fields, then attaches one shared SettingsPreferenceListener to each preference that is not a
 * check box or switch, in any nested group. The lookups must come first, because bind runs the
 * listener at once and the listener works on those fields.
 */
package com.bridavan.elmscantoyota;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

/**
 * The settings screen (res/xml/preferences.xml). The preferences SettingsPreferenceListener
 * enables and disables are kept in the static fields below.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Static, so each holds what the latest onCreate found; findPreference gives null for a key
     * that the resource does not contain.
     */
    static Preference injectorSizePreference, injectorCountPreference, loadMethodPreference,
            mapMethodPreference, airFlowMethodPreference, wifiAddressPreference, wifiPortPreference,
            bluetoothDevicePreference, bluetoothModePreference, temperatureUnitPreference,
            distanceUnitPreference, speedUnitPreference, pressureUnitPreference, volumeUnitPreference,
            consumptionUnitPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        injectorSizePreference = findPreference("injector_size");
        injectorCountPreference = findPreference("injector_count");
        loadMethodPreference = findPreference("load_method");
        mapMethodPreference = findPreference("map_method");
        airFlowMethodPreference = findPreference("air_flow");
        wifiAddressPreference = findPreference("wifi_address");
        wifiPortPreference = findPreference("wifi_port");
        bluetoothDevicePreference = findPreference("deviceaddress");
        bluetoothModePreference = findPreference("bluetooth_mode");
        temperatureUnitPreference = findPreference("temperature_units");
        distanceUnitPreference = findPreference("distance_units");
        speedUnitPreference = findPreference("speed_units");
        pressureUnitPreference = findPreference("pressure_units");
        volumeUnitPreference = findPreference("volume_units");
        consumptionUnitPreference = findPreference("consumption_units");
        // One listener instance serves every bound preference, so it must tell them apart by the
        // preference it is given.
        bind(getPreferenceScreen(), new SettingsPreferenceListener(), PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * Binds the listener to every preference under group and runs it once with the stored value,
     * so summaries and enabled states are right from the start. Check boxes keep their own summary.
     */
    private void bind(PreferenceGroup group, SettingsPreferenceListener listener, SharedPreferences prefs) {
        // Groups such as categories hold their own preferences, so the walk recurses into them to
        // reach every leaf.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                bind((PreferenceGroup) preference, listener, prefs);
            } else if (!(preference instanceof TwoStatePreference)) {
                preference.setOnPreferenceChangeListener(listener);
                // A key that was never saved arrives as the empty string; the listener's return
                // value is ignored, since this call only sets up the display.
                listener.onPreferenceChange(preference, prefs.getString(preference.getKey(), ""));
            }
        }
    }
}
