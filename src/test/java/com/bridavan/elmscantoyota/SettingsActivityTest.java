/*
 * Tests SettingsActivity's list preferences: their summaries, which dependent fields are enabled
 * for the chosen connection and fuel-consumption methods, and the unit preset that fills and locks
 * six unit lists. The dependent preferences are read through static fields on SettingsActivity.
 * Choices go through each list's change listener, as a user's would.
 */
package com.bridavan.elmscantoyota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Picks a value in a list as the user does: the listener runs, then the value is kept. */
    private static void choose(SettingsActivity activity, String key, String value) {
        ListPreference list = (ListPreference) activity.findPreference(key);
        // The listener runs while the old value is still in place, and the new value is stored
        // only when the listener accepts it.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value))
            list.setValue(value);
    }

    @Test
    public void opensWithSummariesAndTheFieldsOfTheStoredMethods() {
        // Stored before the screen opens, so it starts with WiFi and the map method and their
        // fields enabled.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connection_method", "wifi").putString("fuel_consumption_type", "map").commit();
        // Opened as the user does, from the main screen's Settings item.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The intent started by the Settings item is handed to the built SettingsActivity, so it
        // opens as it does from the menu.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("WiFi", activity.findPreference("connection_method").getSummary().toString());
        // No port was stored, yet the summary must show 35000.
        assertEquals("35000", activity.findPreference("wifi_port").getSummary().toString());
        assertTrue(SettingsActivity.wifiAddressPreference.isEnabled());
        assertFalse(SettingsActivity.bluetoothModePreference.isEnabled());
        assertTrue(SettingsActivity.mapMethodPreference.isEnabled());
        assertFalse(SettingsActivity.injectorSizePreference.isEnabled());
    }

    @Test
    public void choosingMethodsSwitchesTheirFields() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // With nothing stored, the WiFi port field starts off. Choosing wifi turns it on and the
        // Bluetooth device field off.
        assertFalse(SettingsActivity.wifiPortPreference.isEnabled());
        choose(activity, "connection_method", "wifi");
        assertTrue(SettingsActivity.wifiPortPreference.isEnabled());
        assertFalse(SettingsActivity.bluetoothDevicePreference.isEnabled());
        // Choosing injector turns on the injector count and turns off the air-flow method. The
        // summary shows the entry's label, not its stored value.
        choose(activity, "fuel_consumption_type", "injector");
        assertTrue(SettingsActivity.injectorCountPreference.isEnabled());
        assertFalse(SettingsActivity.airFlowMethodPreference.isEnabled());
        assertEquals("Injector pulse width", activity.findPreference("fuel_consumption_type").getSummary().toString());
    }

    @Test
    public void unitPresetSetsTheSixListsAndUserFreesThem() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The uk preset writes one value into each of the six lists and disables them. The
        // expected values below are in the same order as the keys.
        choose(activity, "preset_units", "uk");
        String[] keys = {"temperature_units", "distance_units", "speed_units", "pressure_units", "volume_units", "consumption_units"};
        String[] uk = {"0", "1", "1", "1", "2", "2"};
        for (int i = 0; i < keys.length; i++) {
            ListPreference list = (ListPreference) activity.findPreference(keys[i]);
            assertEquals(uk[i], list.getValue());
            assertFalse(list.isEnabled());
        }
        assertEquals("mpg (Imperial)", activity.findPreference("consumption_units").getSummary().toString());
        // Switching back to user enables the lists again but keeps the preset's values, as the
        // volume unit shows.
        choose(activity, "preset_units", "user");
        for (String key : keys) {
            Preference list = activity.findPreference(key);
            assertTrue(list.isEnabled());
        }
        assertEquals("2", ((ListPreference) activity.findPreference("volume_units")).getValue());
    }
}
