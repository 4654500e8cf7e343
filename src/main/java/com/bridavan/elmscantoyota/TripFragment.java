/*
 * Turns periodic ECU readings into trip-computer figures: fuel flow, instant and average economy,
 * two trip distances with their consumed fuel, an odometer, and an overheat alarm. onCreateView
 * restores the running totals from SharedPreferences, fills in engine constants on the ECU,
 * collects the parameter names needed by the chosen fuel-consumption technique and, for a live
 * session in dashboard mode 0, starts an UpdateRunnable thread. Each message 0 reaching MyHandler
 * is one integration step: parse the current values, feed them to the ECU, multiply liters per
 * hour and speed by the hours since the previous step, add to the totals, redraw and save. Totals
 * are kept in kilometers and liters and converted only for display. onDetach saves, drops the
 * callbacks, interrupts the thread and releases the sound pool.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class TripFragment extends Fragment {


    volatile boolean running = false;
    volatile boolean paused = false;
    volatile boolean blinking = false;
    volatile boolean reading = false;
    /**
     * Monitor that notifyMessage signals on; being static, it is shared by every instance of this
     * fragment.
     */
    static final Object LOCK = new Object();
    Handler handler;
    /**
     * Written by notifyMessage just before it notifies on LOCK.
     */
    String lastMessage;

    /**
     * Set by sendCommand on every call, including calls made after detach that send nothing.
     */
    String lastCommand;
    /**
     * Names of the supported ECU elements needed for the fuel calculation; selectedNamesAlt holds
     * the coolant element. Both are filled in onCreateView, and the update thread starts only if
     * at least one is non-empty.
     */
    ArrayList<String> selectedNames;
    ArrayList<String> selectedNamesAlt;

    /**
     * rpm, speed and coolantTemp hold the raw values in the ECU's own units; instantEconomy is in
     * L/100 km and instantEconomyAlt in km/L, both from the latest step with a non-zero divisor.
     */
    private double rpm, speed, coolantTemp, instantEconomy, instantEconomyAlt, litersPerHour;

    private TextView volumeValue, instantEconomyValue, averageEconomyValue, averageEconomyValueAlt,
            speedValue, tripValueA, tripValueB, consumedValueA, consumedValueB, rpmValue, coolantTempValue,
            odometerValue;
    private TextView volumeCaption, fuelEconomyLabel, fuelEconomyAltLabel, fuelEconomyUnitLabel,
            volumeLabel, volumeUnitLabel, speedUnitLabel,
            distanceLabel, distanceLabelAlt, distanceUnitLabel, temperatureUnitLabel;

    /**
     * Element IDs looked up once in onCreateView through ecu.getParameterID with fixed indices.
     */
    private int mafParamId, rpmParamId, speedParamId, loadParamId, coolantParamId, mapParamId,
            intakeTempParamId, injectorPulseParamId;

    ECU ecu;
    ActivityCallbacks callbacks;
    private Thread updateThread;
    /**
     * Zero means no alarm stream has been started; the handler uses this both as a flag and as the
     * stream to stop.
     */
    private int playingStreamId;
    private int soundId;
    private SoundPool soundPool;
    private boolean soundEnabled = true;

    private SharedPreferences prefs;

    /**
     * Time of the previous integration step in milliseconds; each message 0 measures elapsed hours
     * from it and then moves it forward.
     */
    private long startTime;

    /**
     * Running averages and their sample counts for the two trips: fuelMileage values are in L/100
     * km, kmlMileage values in km/L. trip values and odometer are in km, consumed values in
     * liters.
     */
    double fuelMileageA = 0.0f, fuelMileageB = 0.0f;
    long fuelMileageACount = 0, fuelMileageBCount = 0;
    double kmlMileageA = 0.0f, kmlMileageB = 0.0f;
    long kmlMileageACount = 0, kmlMileageBCount = 0;
    double tripA = 0.0f, tripB = 0.0f;
    double consumedA = 0.0f, consumedB = 0.0f;
    double odometer = 0.0f;

    /**
     * Formats a figure to about four characters: 3.14159 gives "3.14", 42.87 gives "42.9", 250.6
     * gives "250", and 1500 is capped to "999". Negative values fall into the two-decimal branch.
     * String.format uses the default locale, so the separator may be a comma.
     */
    private String formatValue(double value) {
        // Don't let value exceed 3 digits
        value = Math.min(value, 999);

        // Format depending upon absolute value.
        String s;
        if (value < 10) {
            s = String.format("%.2f", value);
        } else if (value < 100) {
            s = String.format("%.1f", value);
        } else {
            s = Integer.toString((int) value);
        }

        return s;

    }

    /**
     * Picks the text by the average mode from callbacks.getAverageMode: 0 returns the first string
     * (the per-sample running average), 1 the second (figure derived from totals), and any other
     * value both, e.g. "7.20 / 6.95".
     */
    private String selectByUnit(String metricVal, String usVal, int units) {
        switch (units) {
            case 0:
                return metricVal;
            case 1:
                return usVal;
            default:
                return metricVal + " / " + usVal;
        }
    }

    /**
     * Static nested handler holding the fragment explicitly. It is built without a Looper argument
     * in onCreateView, so it runs its messages on the thread that created it. Code 0 is a new
     * reading or a reset. Codes 1 to 8 hide or show single fields.
     */
    static private class MyHandler extends Handler {
        private TripFragment fragment;

        public MyHandler(TripFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // A detached screen drops what is still queued for it.
            if (fragment.isAdded()) {
                switch (msg.what) {
                    case 0:
                        // Without the update thread (offline) there are no new readings: a reset
                        // only shows and saves the fields it cleared.
                        if (fragment.updateThread == null) {
                            fragment.updateDisplay();
                            fragment.saveState();
                            break;
                        }
                        double loadVal, mafVal, intakeAirTempVal, mapVal, injectorPulseVal;

                        try {
                            // Values arrive as text; commas become dots so decimal-comma text
                            // parses. Any failure, including a missing element or value, counts as
                            // 0, so one absent reading never stops the step.
                            loadVal = Float.parseFloat(fragment.ecu.getElement(fragment.loadParamId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            loadVal = 0f;
                        }
                        // The load, MAF, intake temperature, MAP, injector pulse and RPM setters
                        // all run before getLitersPerHour is read below, so the flow figure is
                        // taken after the ECU has this step's readings.
                        fragment.ecu.setCalcLoad(loadVal);

                        try {
                            mafVal = Float.parseFloat(fragment.ecu.getElement(fragment.mafParamId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            mafVal = 0f;
                        }
                        fragment.ecu.setMAF(mafVal);

                        try {
                            intakeAirTempVal = Float.parseFloat(fragment.ecu.getElement(fragment.intakeTempParamId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            intakeAirTempVal = 0f;
                        }
                        fragment.ecu.setIntakeAirTemp(intakeAirTempVal);

                        try {
                            mapVal = Float.parseFloat(fragment.ecu.getElement(fragment.mapParamId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            mapVal = 0f;
                        }
                        fragment.ecu.setMAP(mapVal);

                        try {
                            injectorPulseVal = Float.parseFloat(fragment.ecu.getElement(fragment.injectorPulseParamId).value.replaceAll(",", "."));
                        } catch (Exception e) {
                            injectorPulseVal = 0f;
                        }
                        fragment.ecu.setInjectorPulseWidth(injectorPulseVal);

                        try {
                            // Speed, coolant and RPM are parsed as whole numbers with
                            // Integer.parseInt and do not get the comma replacement; text that
                            // does not parse gives 0.
                            fragment.speed = Integer.parseInt(fragment.ecu.getElement(fragment.speedParamId).value);
                        } catch (Exception e) {
                            fragment.speed = 0f;
                        }

                        // Speed in km/h.
                        double vss;
                        if (fragment.ecu.getSpeedUnits() == 1) {
                            // Example: 60 mph becomes 96.54 km/h, so all distance sums below stay
                            // in kilometers whatever the display units.
                            vss = fragment.speed * 1.609; // Convert mph to km/h
                        } else {
                            vss = fragment.speed;
                        }

                        try {
                            fragment.coolantTemp = Integer.parseInt(fragment.ecu.getElement(fragment.coolantParamId).value);
                        } catch (Exception e) {
                            fragment.coolantTemp = 0f;
                        }

                        try {
                            fragment.rpm = Integer.parseInt(fragment.ecu.getElement(fragment.rpmParamId).value);
                        } catch (Exception e) {
                            fragment.rpm = 0f;
                        }
                        fragment.ecu.setRPM(fragment.rpm);

                        long currentTime = System.currentTimeMillis();
                        // Milliseconds since the previous step, turned into hours: a 2000 ms gap
                        // gives 2000 / 3600000 = 0.000556 h.
                        double time = currentTime - fragment.startTime;
                        time *= 1.0 / 3600000; // now time in hours

                        fragment.litersPerHour = fragment.ecu.getLitersPerHour();

                        // Fuel used over the interval, in liters: 6 L/h over 0.000556 h adds about
                        // 0.00333 L to both trips.
                        fragment.consumedA += (fragment.litersPerHour * time); // l
                        fragment.consumedB += (fragment.litersPerHour * time); // l

                        // Standing still is left out, so a zero speed never divides;
                        // instantEconomy then keeps its last value. Example: 6 L/h at 60 km/h
                        // gives 10 L/100 km. The average is per sample, not weighted by distance:
                        // average 8.0 over 3 samples plus 10 gives (24 + 10) / 4 = 8.5 with count
                        // 4.
                        if (vss != 0) {
                            fragment.instantEconomy = (100 * fragment.litersPerHour) / vss;
                            fragment.fuelMileageA = (fragment.fuelMileageA * fragment.fuelMileageACount + fragment.instantEconomy)
                                    / (fragment.fuelMileageACount + 1.0f);
                            fragment.fuelMileageACount++;
                            fragment.fuelMileageB = (fragment.fuelMileageB * fragment.fuelMileageBCount + fragment.instantEconomy)
                                    / (fragment.fuelMileageBCount + 1.0f);
                            fragment.fuelMileageBCount++;
                        }
                        if (fragment.litersPerHour != 0) {
                            // Inverse figure in km/L: 60 km/h at 6 L/h gives 10 km/L. Skipped when
                            // the flow is zero, so no division by zero enters the kmlMileage
                            // averages.
                            fragment.instantEconomyAlt = vss / fragment.litersPerHour;
                            fragment.kmlMileageA = (fragment.kmlMileageA * fragment.kmlMileageACount + fragment.instantEconomyAlt)
                                    / (fragment.kmlMileageACount + 1.0f);
                            fragment.kmlMileageACount++;
                            fragment.kmlMileageB = (fragment.kmlMileageB * fragment.kmlMileageBCount + fragment.instantEconomyAlt)
                                    / (fragment.kmlMileageBCount + 1.0f);
                            fragment.kmlMileageBCount++;
                        }

                        // Distance over the interval: 96.54 km/h times 0.000556 h adds about
                        // 0.0536 km to each trip and to the odometer.
                        fragment.tripA += (vss * time); // km
                        fragment.tripB += (vss * time); // km
                        fragment.odometer += (vss * time); // km

                        fragment.updateDisplay();
                        fragment.saveState();
                        // Moved only after the sums use it, so the next step measures from this
                        // reading's timestamp, not from when the display finished.
                        fragment.startTime = currentTime;

                        // Check temperature for overheat
                        if (fragment.soundEnabled) {
                            // Fahrenheit readings are converted to Celsius before the 110 degree
                            // test: 240 F gives (240 - 32) / 1.8 = 115.5, truncated to 115, which
                            // triggers the alarm.
                            if ((int) (fragment.ecu.getTemperatureUnits() == 1 ? (fragment.coolantTemp - 32) / 1.8 : fragment.coolantTemp) > 110) {
                                if (fragment.playingStreamId == 0) { // enable sound only once
                                    // Plays once (loop 0) at rate 1.5. SoundPool.play returns 0 on
                                    // failure, which leaves the flag clear so the next hot reading
                                    // tries again.
                                    fragment.playingStreamId = fragment.soundPool.play(fragment.soundId, 1, 1, 0, 0, 1.5f);
                                }
                            } else if (fragment.playingStreamId != 0) { // temperature came to normal, stop the sound
                                // Stopping and clearing the id lets a later overheat start the
                                // alarm anew.
                                fragment.soundPool.stop(fragment.playingStreamId);
                                fragment.playingStreamId = 0;
                            }
                        }

                        break;
                    case 1: // Hide average fuel mileage A
                        // INVISIBLE keeps the field's space, so hiding and showing it does not
                        // shift the rest of the layout.
                        fragment.averageEconomyValue.setVisibility(View.INVISIBLE);
                        break;
                    case 2: // Show average fuel mileage A
                        fragment.averageEconomyValue.setVisibility(View.VISIBLE);
                        break;
                    case 3: // Hide average fuel mileage B
                        fragment.averageEconomyValueAlt.setVisibility(View.INVISIBLE);
                        break;
                    case 4: // Show average fuel mileage B
                        fragment.averageEconomyValueAlt.setVisibility(View.VISIBLE);
                        break;
                    case 5: // Hide trip A
                        fragment.tripValueA.setVisibility(View.INVISIBLE);
                        fragment.consumedValueA.setVisibility(View.INVISIBLE);
                        break;
                    case 6: // Show trip A
                        fragment.tripValueA.setVisibility(View.VISIBLE);
                        fragment.consumedValueA.setVisibility(View.VISIBLE);
                        break;
                    case 7: // Hide trip B
                        fragment.tripValueB.setVisibility(View.INVISIBLE);
                        fragment.consumedValueB.setVisibility(View.INVISIBLE);
                        break;
                    case 8: // Show trip B
                        fragment.tripValueB.setVisibility(View.VISIBLE);
                        fragment.consumedValueB.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stores the message before notifying inside the monitor, so a thread woken from LOCK.wait
     * sees the new value after it reacquires LOCK. notify wakes at most one waiting thread.
     */
    public void notifyMessage(String message) {
        lastMessage = message;
        synchronized (LOCK) {
            LOCK.notify();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Rethrown with a message naming the interface the host activity lacks.
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement activityCallbacks");
        }

        ((MainActivity) activity).setTitleForSection(6);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from Settings: the labels follow the units that the values already use.
        updateLabels();
    }

    /**
     * Builds a fresh layout inside the existing root view rather than recreating the fragment, so
     * the trip totals, thread and handler survive the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs before the inflate, so the new views are built after it has taken effect.
        callbacks.applyLanguage();
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.trip_fragment, null);
        // Requires the fragment's root view to be a ViewGroup.
        ViewGroup container = (ViewGroup) getView();
        container.removeAllViews();
        // Rebinding replaces every view field and listener; the labels and values are filled
        // before the new view is added, so it never shows as empty.
        bindViews(view);
        updateLabels();
        updateDisplay();
        container.addView(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_fragment, container, false);
        callbacks.setCurrentScreen(6);
        bindViews(view);

        // Set up the overheat alarm
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(getActivity(), R.raw.overheat, 1);
        soundEnabled = callbacks.isOverheatAlarmEnabled();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // Each read is guarded on its own: SharedPreferences throws ClassCastException when a
            // key holds another type, and one bad key then falls back to 0 without losing the
            // others.
            fuelMileageA = prefs.getFloat("consumption_average_a", 0f);
        } catch (Exception e) {
            fuelMileageA = 0.0f;
        }
        try {
            fuelMileageACount = prefs.getLong("consumption_average_a_count", 0);
        } catch (Exception e) {
            fuelMileageACount = 0;
        }
        try {
            fuelMileageB = prefs.getFloat("consumption_average_b", 0f);
        } catch (Exception e) {
            fuelMileageB = 0.0f;
        }
        try {
            fuelMileageBCount = prefs.getLong("consumption_average_b_count", 0);
        } catch (Exception e) {
            fuelMileageBCount = 0;
        }
        try {
            kmlMileageA = prefs.getFloat("consumption_average_a_kml", 0f);
        } catch (Exception e) {
            kmlMileageA = 0.0f;
        }
        try {
            kmlMileageACount = prefs.getLong("consumption_average_a_kml_count", 0);
        } catch (Exception e) {
            kmlMileageACount = 0;
        }
        try {
            kmlMileageB = prefs.getFloat("consumption_average_b_kml", 0f);
        } catch (Exception e) {
            kmlMileageB = 0.0f;
        }
        try {
            kmlMileageBCount = prefs.getLong("consumption_average_b_kml_count", 0);
        } catch (Exception e) {
            kmlMileageBCount = 0;
        }

        try {
            tripA = prefs.getFloat("trip_a", 0f);
        } catch (Exception e) {
            tripA = 0.0f;
        }
        try {
            tripB = prefs.getFloat("trip_b", 0f);
        } catch (Exception e) {
            tripB = 0.0f;
        }
        try {
            consumedA = prefs.getFloat("consumed_total_a", 0f);
        } catch (Exception e) {
            consumedA = 0.0f;
        }
        try {
            consumedB = prefs.getFloat("consumed_total_b", 0f);
        } catch (Exception e) {
            consumedB = 0.0f;
        }
        try {
            odometer = prefs.getFloat("odometer", 0f);
        } catch (Exception e) {
            odometer = 0.0f;
        }

        // Get the current ECU
        ecu = callbacks.getEcu();
        // Engine values: ECU's own, else the settings, else defaults
        double engineDisplacement = ecu.getEngineDisplacement();
        double cylindersCount = ecu.getEngineCylindersCount();
        if (engineDisplacement == 0) {
            engineDisplacement = callbacks.getEngineDisplacement();
        }
        ecu.setEngineDisplacement(engineDisplacement == 0 ? 1500.0 : engineDisplacement);
        if (cylindersCount == 0) {
            cylindersCount = callbacks.getCylinderCount();
        }
        ecu.setCylindersCount(cylindersCount == 0 ? 4.0 : cylindersCount);
        double injectionPerRevolution = callbacks.getInjectionPerRevolution();
        ecu.setInjectionPerRevolution(injectionPerRevolution == 0 ? 1.0 : injectionPerRevolution);
        double injectorPerformance = callbacks.getInjectorPerformance();
        ecu.setInjectorPerformance(injectorPerformance == 0 ? 134.23f : injectorPerformance);
        double loadCoefficient = callbacks.getLoadCoefficient();
        ecu.setEngineLoadCoefficient(loadCoefficient == 0 ? 1.0 : loadCoefficient);
        double volumetricEfficiency = callbacks.getVolumetricEfficiency();
        ecu.setVolumetricEfficiency(volumetricEfficiency == 0 ? 95.0 : volumetricEfficiency);
        double stoichiometricFactor = callbacks.getStoichiometricFactor();
        ecu.setStoichiometricFactor(stoichiometricFactor == 0 ? 14.7f : stoichiometricFactor);

        selectedNames = new ArrayList<>();
        selectedNamesAlt = new ArrayList<>();

        int paramIDs[];

        // The indices passed to getParameterID are fixed; the IDs they return are what every later
        // getElement call uses.
        mafParamId = ecu.getParameterID(2);
        rpmParamId = ecu.getParameterID(0);
        speedParamId = ecu.getParameterID(1);
        loadParamId = ecu.getParameterID(5);
        coolantParamId = ecu.getParameterID(9);
        mapParamId = ecu.getParameterID(3);
        intakeTempParamId = ecu.getParameterID(4);
        injectorPulseParamId = ecu.getParameterID(6);

        // Get the fuel calculation technique.
        int fuelCalcTechnique = callbacks.getFuelConsumptionType();
        // Save its value in ECU for further reference.
        ecu.setFuelConsumptionTechnique(fuelCalcTechnique);
        // Convert it to selectedNames array of parameter IDs needed to calculate LPH.
        switch (fuelCalcTechnique) {
            case 0: // MAF based
                paramIDs = new int[]{mafParamId, rpmParamId, speedParamId};
                break;
            case 1: // MAP and intake air temperature based
                paramIDs = new int[]{mapParamId, intakeTempParamId, rpmParamId, speedParamId};
                break;
            case 2: // Engine load based
                paramIDs = new int[]{loadParamId, rpmParamId, speedParamId};
                break;
            case 3: // Injector pulse width based
                paramIDs = new int[]{injectorPulseParamId, rpmParamId, speedParamId};
                break;
            default:
                paramIDs = new int[]{loadParamId, rpmParamId, speedParamId};
                break;
        }

        // Fills the screen from the restored totals before any reading arrives, and even when no
        // thread will start.
        updateLabels();
        updateDisplay();

        // Coolant
        int[] paramIDsAlt = new int[]{coolantParamId};

        for (int paramID : paramIDs) {
            ECU.ECUElement element = ecu.getElement(paramID);
            // Only elements that exist and are marked supported are requested; if none are,
            // neither list gets entries and no thread starts.
            if (element != null && element.supported)
                selectedNames.add(element.name);
        }

        for (int id : paramIDsAlt) {
            ECU.ECUElement element = ecu.getElement(id);
            if (element != null && element.supported)
                selectedNamesAlt.add(element.name);
        }

        // Created before the update thread starts, so the handler exists by the time that thread
        // can reach the fragment.
        handler = new MyHandler(this);

        // Start the update thread in dashboard mode 0 when there is something to request
        if (callbacks.isSessionLive() && (ecu.getDashboardMode() == 0)) {
            if (selectedNames.size() > 0 || selectedNamesAlt.size() > 0) {
                // Set immediately before the thread starts, so the first step measures only from
                // this moment.
                startTime = System.currentTimeMillis();
                startUpdateThread();
            }
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Saved first, while prefs is still set and the totals are current.
        saveState();
        // Clearing callbacks makes sendCommand a no-op for any command that the interrupted thread
        // still issues.
        callbacks = null;

        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }

        // The next visit creates its own pool in onCreateView.
        soundPool.release();
        // Messages already queued still reach MyHandler, which drops them through the isAdded
        // check.
        handler = null;
    }

    /**
     * Shared by onCreateView and onConfigurationChanged, so both layouts get their views bound and
     * their long-click listeners attached in the same way.
     */
    private void bindViews(View view) {
        volumeValue = view.findViewById(R.id.volume_value);
        instantEconomyValue = view.findViewById(R.id.instant_economy_value);
        averageEconomyValue = view.findViewById(R.id.average_economy_value);
        averageEconomyValueAlt = view.findViewById(R.id.average_economy_value_alt);
        speedValue = view.findViewById(R.id.speed_value);
        tripValueA = view.findViewById(R.id.trip_value_a);
        tripValueB = view.findViewById(R.id.trip_value_b);
        consumedValueA = view.findViewById(R.id.consumed_value_a);
        consumedValueB = view.findViewById(R.id.consumed_value_b);
        rpmValue = view.findViewById(R.id.rpm_value);
        coolantTempValue = view.findViewById(R.id.coolant_temp_value);
        odometerValue = view.findViewById(R.id.odometer_value);

        volumeCaption = view.findViewById(R.id.volume_text);
        fuelEconomyLabel = view.findViewById(R.id.instant_economy_label);
        fuelEconomyAltLabel = view.findViewById(R.id.average_economy_label);
        fuelEconomyUnitLabel = view.findViewById(R.id.average_economy_unit_label);
        volumeLabel = view.findViewById(R.id.volume_label);
        volumeUnitLabel = view.findViewById(R.id.volume_unit_label);
        speedUnitLabel = view.findViewById(R.id.speed_unit_label);
        distanceLabel = view.findViewById(R.id.trip_label_a);
        distanceLabelAlt = view.findViewById(R.id.trip_label_b);
        distanceUnitLabel = view.findViewById(R.id.distance_unit_label);
        temperatureUnitLabel = view.findViewById(R.id.temperature_unit_label);

        View instantLabel = view.findViewById(R.id.current_label);
        // Each label gets a listener that holds this fragment; the listeners live on the views, so
        // a re-inflated layout needs them attached again.
        instantLabel.setOnLongClickListener(new TripAResetListener(this));
        View averageLabel = view.findViewById(R.id.average_label);
        averageLabel.setOnLongClickListener(new TripBResetListener(this));
        View tripALabel = view.findViewById(R.id.trip_label);
        tripALabel.setOnLongClickListener(new ConsumedAResetListener(this));
        View tripBLabel = view.findViewById(R.id.trip_label_alt);
        tripBLabel.setOnLongClickListener(new ConsumedBResetListener(this));
        View rpmLabel = view.findViewById(R.id.rpm_label);
        rpmLabel.setOnLongClickListener(new ClearLongClickListener(this));
        View odometerLabel = view.findViewById(R.id.odometer_label);
        odometerLabel.setOnLongClickListener(new OdometerResetListener(this));
    }

    /**
     * Unknown unit codes leave a label's text as it was. Called again from onResume, so changes
     * made in Settings show on return.
     */
    private void updateLabels() {
        switch (ecu.getVolumeUnits()) {
            case 0: // liters
                volumeCaption.setText(getString(R.string.instantlph));
                volumeLabel.setText(getString(R.string.LPH));
                volumeUnitLabel.setText(getString(R.string.liters));
                break;
            // US and imperial gallons share the same captions; they differ only in the conversion
            // factor used in updateDisplay.
            case 1: // US gallons
            case 2: // imperial gallons
                volumeCaption.setText(getString(R.string.instantgph));
                volumeLabel.setText(getString(R.string.GPH));
                volumeUnitLabel.setText(getString(R.string.gallons));
                break;
            default:
                break;
        }

        switch (ecu.getFuelEconomyUnits()) {
            case 0: // liters per 100 km
                fuelEconomyLabel.setText(getString(R.string.mpg));
                fuelEconomyAltLabel.setText(getString(R.string.mpg_trip));
                fuelEconomyUnitLabel.setText(getString(R.string.miles));
                break;
            case 1: // miles per US gallon
            case 2: // miles per imperial gallon
                fuelEconomyLabel.setText(getString(R.string.mpgus));
                fuelEconomyAltLabel.setText(getString(R.string.mpg_tripus));
                fuelEconomyUnitLabel.setText(getString(R.string.milesus));
                break;
            case 3: // km per liter
                fuelEconomyLabel.setText(getString(R.string.kml));
                fuelEconomyAltLabel.setText(getString(R.string.kml_trip));
                fuelEconomyUnitLabel.setText(getString(R.string.kilometers));
                break;
            default:
                break;
        }

        switch (ecu.getSpeedUnits()) {
            case 0: // km/h
                speedUnitLabel.setText(getString(R.string.kmph));
                break;
            case 1: // mph
                speedUnitLabel.setText(getString(R.string.mph));
                break;
            default:
                break;
        }

        switch (ecu.getDistanceUnits()) {
            case 0: // kilometers
                distanceLabel.setText(getString(R.string.trip_a));
                distanceLabelAlt.setText(getString(R.string.trip_a_consumed));
                distanceUnitLabel.setText(getString(R.string.km));
                break;
            case 1: // miles
                distanceLabel.setText(getString(R.string.trip_aus));
                distanceLabelAlt.setText(getString(R.string.trip_a_consumedus));
                distanceUnitLabel.setText(getString(R.string.mi));
                break;
            default:
                break;
        }

        switch (ecu.getTemperatureUnits()) {
            case 0: // Celsius
                temperatureUnitLabel.setText(getString(R.string.celsius));
                break;
            case 1: // Fahrenheit
                temperatureUnitLabel.setText(getString(R.string.fahrenheit));
                break;
            default:
                break;
        }
    }

    /**
     * Reads only fields and the ECU's unit settings, so it can be called at any time after
     * bindViews: from onCreateView, after a reset, or after each step.
     */
    private void updateDisplay() {
        double consumedVolumeA;
        double consumedVolumeB;

        speedValue.setText(Integer.toString((int) speed));
        coolantTempValue.setText(Integer.toString((int) coolantTemp));

        rpmValue.setText(Integer.toString((int) rpm));

        if (ecu.getVolumeUnits() == 1) {
            // Stored liters are divided by 3.785 for US gallons or by 4.546 for imperial ones:
            // 7.57 L shows as "2.0000" US gallons.
            consumedVolumeA = (consumedA / 3.785);
            consumedVolumeB = (consumedB / 3.785);
        } else if (ecu.getVolumeUnits() == 2) {
            consumedVolumeA = (consumedA / 4.546);
            consumedVolumeB = (consumedB / 4.546);
        } else {
            consumedVolumeA = consumedA;
            consumedVolumeB = consumedB;
        }

        consumedValueA.setText(String.format("%.4f", consumedVolumeA));
        consumedValueB.setText(String.format("%.4f", consumedVolumeB));

        switch (ecu.getVolumeUnits()) {
            case 0:
                volumeValue.setText(formatValue(litersPerHour));
                break;
            case 1:
                volumeValue.setText(formatValue(litersPerHour / 3.785));
                break;
            case 2:
                volumeValue.setText(formatValue(litersPerHour / 4.546));
                break;
            default:
                break;
        }

        // Read average mileage view selector.
        int avgFuelEcoView = callbacks.getAverageMode();

        String strValAlt, strVal;
        switch (ecu.getFuelEconomyUnits()) {
            case 0: // liters per 100 km
                // A zero speed shows infinity instead of the stale instantEconomy kept from the
                // last moving step.
                if (speed != 0) {
                    instantEconomyValue.setText(formatValue(instantEconomy));
                } else {
                    instantEconomyValue.setText("\u221E");
                }

                if (tripA > 0) {
                    // Total-based figure: 18 L over 250 km gives 100 / 250 * 18 = 7.20 L/100 km;
                    // before any distance it shows infinity.
                    strVal = formatValue(100.0 / tripA * consumedA);
                } else {
                    strVal = "\u221E";
                }
                averageEconomyValue.setText(selectByUnit(formatValue(fuelMileageA), strVal, avgFuelEcoView));
                if (tripB > 0) {
                    strVal = formatValue(100.0 / tripB * consumedB);
                } else {
                    strVal = "\u221E";
                }
                averageEconomyValueAlt.setText(selectByUnit(formatValue(fuelMileageB), strVal, avgFuelEcoView));
                break;

            case 1: // miles per US gallon
                if (litersPerHour != 0) {
                    // km/L to miles per US gallon: 10 km/L * 3.785 / 1.609 = 23.52, shown as
                    // "23.5".
                    strValAlt = formatValue(instantEconomyAlt * 3.785 / 1.609);
                } else {
                    strValAlt = "\u221E";
                }
                instantEconomyValue.setText(strValAlt);

                if (consumedA > 0) {
                    // From totals: 250 km and 18 L give 155.4 mi / 4.756 gal = 32.7 mpg; with no
                    // fuel used yet it shows infinity.
                    strValAlt = formatValue(tripA / 1.609 / (consumedA / 3.785));
                } else {
                    strValAlt = "\u221E";
                }
                // The running km/L average converted the same way as the instant figure.
                strVal = formatValue(kmlMileageA * 3.785 / 1.609);
                averageEconomyValue.setText(selectByUnit(strVal, strValAlt, avgFuelEcoView));

                if (consumedB > 0) {
                    strValAlt = formatValue(tripB / 1.609 / (consumedB / 3.785));
                } else {
                    strValAlt = "\u221E";
                }
                strVal = formatValue(kmlMileageB * 3.785 / 1.609);
                averageEconomyValueAlt.setText(selectByUnit(strVal, strValAlt, avgFuelEcoView));
                break;

            case 2: // miles per imperial gallon
                if (litersPerHour != 0) {
                    // Same as the US gallon case, but with 4.546 liters per imperial gallon.
                    strValAlt = formatValue(instantEconomyAlt * 4.546 / 1.609);
                } else {
                    strValAlt = "\u221E";
                }
                instantEconomyValue.setText(strValAlt);

                if (consumedA > 0) {
                    strValAlt = formatValue(tripA / 1.609 / (consumedA / 4.546));
                } else {
                    strValAlt = "\u221E";
                }
                strVal = formatValue(kmlMileageA * 4.546 / 1.609);
                averageEconomyValue.setText(selectByUnit(strVal, strValAlt, avgFuelEcoView));

                if (consumedB > 0) {
                    strValAlt = formatValue(tripB / 1.609 / (consumedB / 4.546));
                } else {
                    strValAlt = "\u221E";
                }
                strVal = formatValue(kmlMileageB * 4.546 / 1.609);
                averageEconomyValueAlt.setText(selectByUnit(strVal, strValAlt, avgFuelEcoView));
                break;

            case 3: // km per liter
                if (litersPerHour != 0) {
                    // km/L needs no conversion; every figure here comes straight from the stored
                    // values.
                    strValAlt = formatValue(instantEconomyAlt);
                } else {
                    strValAlt = "\u221E";
                }
                instantEconomyValue.setText(strValAlt);

                if (consumedA > 0) {
                    strValAlt = formatValue(tripA / consumedA);
                } else {
                    strValAlt = "\u221E";
                }
                averageEconomyValue.setText(selectByUnit(formatValue(kmlMileageA), strValAlt, avgFuelEcoView));

                if (consumedB > 0) {
                    strValAlt = formatValue(tripB / consumedB);
                } else {
                    strValAlt = "\u221E";
                }
                averageEconomyValueAlt.setText(selectByUnit(formatValue(kmlMileageB), strValAlt, avgFuelEcoView));

                break;
            default:
                break;
        }

        // Unknown distance codes leave the trip and odometer fields unchanged.
        if (ecu.getDistanceUnits() == 0) {
            tripValueA.setText(String.format("%.1f", tripA));
            tripValueB.setText(String.format("%.1f", tripB));

            // Must be displayed as integer value - no matter where is the dot.
            odometerValue.setText(String.format("%d", (int) odometer));
        } else if (ecu.getDistanceUnits() == 1) {
            tripValueA.setText(String.format("%.1f", tripA / 1.609));
            tripValueB.setText(String.format("%.1f", tripB / 1.609));

            // Must be displayed as integer value - no matter where is the dot.
            odometerValue.setText(String.format("%d", (int) (odometer / 1.609)));
        }
    }

    /**
     * Interrupts any earlier thread first, so at most one UpdateRunnable started here runs for
     * this fragment at a time.
     */
    private void startUpdateThread() {

        if (updateThread != null) {
            updateThread.interrupt();
            updateThread = null;
        }

        updateThread = new Thread(new UpdateRunnable(this));
        updateThread.start();
    }

    /**
     * Each key is written with its own edit and apply; apply updates the in-memory preferences at
     * once and writes to disk in the background. Doubles are narrowed to float, so the stored
     * totals keep about seven significant digits.
     */
    private void saveState() {
        prefs.edit().putFloat("consumption_average_a", (float) fuelMileageA).apply();
        prefs.edit().putLong("consumption_average_a_count", fuelMileageACount).apply();
        prefs.edit().putFloat("consumption_average_b", (float) fuelMileageB).apply();
        prefs.edit().putLong("consumption_average_b_count", fuelMileageBCount).apply();
        prefs.edit().putFloat("consumption_average_a_kml", (float) kmlMileageA).apply();
        prefs.edit().putLong("consumption_average_a_kml_count", kmlMileageACount).apply();
        prefs.edit().putFloat("consumption_average_b_kml", (float) kmlMileageB).apply();
        prefs.edit().putLong("consumption_average_b_kml_count", kmlMileageBCount).apply();
        prefs.edit().putFloat("trip_a", (float) tripA).apply();
        prefs.edit().putFloat("trip_b", (float) tripB).apply();
        prefs.edit().putFloat("consumed_total_a", (float) consumedA).apply();
        prefs.edit().putFloat("consumed_total_b", (float) consumedB).apply();
        prefs.edit().putFloat("odometer", (float) odometer).apply();
    }

    final void sendCommand(String command) {
        this.lastCommand = command;
        // callbacks is null once detached: the interrupted update thread sends nothing more.
        ActivityCallbacks callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.sendCommand(command, 6);
    }
}
