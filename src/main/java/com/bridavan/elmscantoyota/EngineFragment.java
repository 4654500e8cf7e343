/*
 * Shows a live list of chosen ECU sensors and, when active tests are supported and a session is
 * live, controls for choosing and stepping through a test. onCreateView rebuilds the list from
 * elements kept by the host activity, configures the test controls and starts a PollingRunnable
 * thread; onDetach saves the selection back and interrupts the worker threads. setResponse stores
 * each reply and wakes one thread waiting on the static lock. Messages 0 to 4 sent to uiHandler
 * refresh the rows, lock or unlock the test controls, show a loading count or move the seek bar.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class EngineFragment extends Fragment {

    ECU ecu; //ECU engine instance
    volatile String statusText = "";
    /**
     * addSensor keeps this list in the same order as sensorRows, and handler message 0 rewrites
     * row i from element i.
     */
    ArrayList<ECU.ECUElement> selectedSensors; //list of sensor that have been selected by the user
    /**
     * Holds the distinct categories of selectedSensors in first-seen order, rebuilt by
     * refreshCategories.
     */
    volatile ArrayList<String> categories; //categories of the above
    SeekBar seekBar;
    TextView valueText;
    ArrayList<HashMap<String, String>> sensorRows;
    SimpleAdapter sensorAdapter;
    Thread testThread;
    /**
     * Cleared while addSensor changes the lists and set again once both lists and the categories
     * are updated.
     */
    volatile boolean ready = false;
    /**
     * Static, so every instance of this fragment shares one monitor; setResponse notifies on it.
     */
    static final Object lock = new Object();
    String command, response;
    ECU.TestElement selectedTest;
    /**
     * Counts of pending and running tests. While either is above zero, updateButtons disables the
     * navigation and run buttons.
     */
    volatile int pendingCount = 0;
    volatile int runningCount = 0;
    /**
     * Shown in the loading text by handler message 3.
     */
    volatile int totalCount = 0;
    /**
     * The seek bar shows currentValue as an offset from baseValue: with baseValue 10 and
     * currentValue 25, its progress is 15.
     */
    int baseValue, maxValue, currentValue, testId;
    ArrayList<ECU.TestElement> tests;
    Handler uiHandler;
    private Thread pollThread;
    ActivityCallbacks activityCallbacks;
    private Spinner testSpinner;
    private Button addButton;
    private Button prevTestButton;
    private Button nextTestButton;
    private Button runTestButton;
    private Button removeButton;


    /**
     * called to add a live sensor to the display list
     *
     * @param element ECUElement to be added
     */
    private void addSensor(ECU.ECUElement element) {
        // Matching is by id, so a sensor already in the list is ignored and no duplicate row
        // appears.
        for (ECU.ECUElement e : selectedSensors) {
            if (e.id == element.id) return;
        }
        ready = false;
        // Row keys must match the from-keys given to the SimpleAdapter in onCreateView.
        HashMap<String, String> item = new HashMap<>();
        item.put("sensor_description", element.name);
        item.put("sensor_value", element.value + " " + element.unit);
        sensorRows.add(item);
        selectedSensors.add(element);
        sensorAdapter.notifyDataSetChanged();
        refreshCategories();
        ready = true;
    }


    /**
     * dialog for choosing the sensors to be displayed
     */
    public static class AddSensorsDialog extends DialogFragment {

        EngineFragment session;

        public void setSession(EngineFragment callback) {
            session = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Pre-checks every sensor whose id is already among the selected sensors.
            ArrayList<ECU.ECUElement> all = session.ecu.getSensors();
            String[] sensorNames = new String[all.size()];
            boolean[] checked = new boolean[all.size()];

            for (int i = 0; i < all.size(); i++) {
                ECU.ECUElement element = all.get(i);
                sensorNames[i] = element.name;
                checked[i] = false;
                for (ECU.ECUElement e : session.selectedSensors) {
                    if (element.id == e.id) {
                        checked[i] = true;
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getString(R.string.select_sensors_to_be_added));
            builder.setMultiChoiceItems(sensorNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Only records the toggle; nothing changes in the fragment until Add is
                    // pressed.
                    checked[which] = isChecked;
                }
            });
            builder.setPositiveButton(getActivity().getString(R.string.add), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Adds every checked sensor. Pre-checked ones are skipped by addSensor's id
                    // check, and unchecking an already selected sensor here does not remove it.
                    for (int i = 0; i < sensorNames.length; i++) {
                        if (checked[i])
                            session.addSensor(all.get(i));
                    }
                    session.refreshCategories();
                }
            });
            builder.setNeutralButton(getActivity().getString(R.string.clear_all), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only resets the local flags; this button adds or removes no sensor.
                    for (int i = 0; i < sensorNames.length; i++) {
                        checked[i] = false;
                    }
                }
            });

            return builder.create();
        }
    }


    /**
     * recreates the list of categories of selected sensors
     */
    final void refreshCategories() {
        // Rebuilt from scratch on each call: sensors in categories A, B, A give the list [A, B].
        categories.clear();
        for (ECU.ECUElement element : selectedSensors) {
            boolean exists = false;
            for (String s : categories) {
                if (s.equals(element.category)) exists = true;
            }
            if (!exists) categories.add(element.category);
        }
    }


    /**
     * checks to see if the navigation buttons for test mode should be enabled or disabled
     */
    final void updateButtons() {
        // Any running or pending test locks all three buttons.
        if (runningCount > 0 || pendingCount > 0) {
            prevTestButton.setEnabled(false);
            nextTestButton.setEnabled(false);
            runTestButton.setEnabled(false);
        } else {
            // Otherwise prev is off at progress 0 and next is off at the bar's maximum. With max
            // 10 and progress 10, only prev and run are enabled.
            int value = seekBar.getProgress();
            if (value == 0) prevTestButton.setEnabled(false);
            else prevTestButton.setEnabled(true);
            if (value == seekBar.getMax()) nextTestButton.setEnabled(false);
            else nextTestButton.setEnabled(true);
            runTestButton.setEnabled(true);
        }
    }


    /**
     * starts the polling thread
     */
    private void startPolling() {
        pollThread = new Thread(new PollingRunnable(this));
        pollThread.start();
    }

    /**
     * Created in onCreateView, so its messages are handled on the thread that runs that callback.
     */
    private static class MyHandler extends Handler {

        private EngineFragment session;

        MyHandler(EngineFragment sess) {
            session = sess;
        }

        @Override
        public void handleMessage(Message msg) {
            if (session == null) return;
            switch (msg.what) {
                case 0:
                    // Rebuilds each row from the ECU's current element with the same id and
                    // replaces rows in place. The loop assumes sensorRows has at least as many
                    // rows as selectedSensors.
                    for (int i = 0; i < session.selectedSensors.size(); i++) {
                        HashMap<String, String> item = new HashMap<>();
                        ECU.ECUElement element = session.ecu.getElement(session.selectedSensors.get(i).id);
                        item.put("sensor_description", element.name);
                        item.put("sensor_value", element.value + " " + element.unit);
                        session.sensorRows.set(i, item);
                    }
                    session.sensorAdapter.notifyDataSetChanged();
                    break;
                // Case 1 locks the test controls. Case 2 unlocks them, shows the value for
                // currentValue, moves the bar and reapplies updateButtons.
                case 1:
                    session.seekBar.setEnabled(false);
                    session.testSpinner.setEnabled(false);
                    session.prevTestButton.setEnabled(false);
                    session.nextTestButton.setEnabled(false);
                    session.runTestButton.setEnabled(false);
                    break;
                case 2:
                    session.seekBar.setEnabled(true);
                    session.testSpinner.setEnabled(true);
                    session.valueText.setText(session.ecu.getValueForTestID(session.testId, session.currentValue));
                    session.seekBar.setProgress(session.currentValue - session.baseValue);
                    session.updateButtons();
                    break;
                case 3:
                    session.valueText.setText(session.getActivity().getString(R.string.loading_, session.totalCount));
                    break;
                case 4:
                    // Moves the bar only, without changing the value text.
                    session.seekBar.setProgress(session.currentValue - session.baseValue);
                    break;
            }
        }
    }


    /**
     * sends a command through the host activity
     */
    final void sendCommand(String cmd) {
        // The command is recorded before it is sent. 3 is the same number this screen passes to
        // setCurrentScreen and setTitleForSection.
        command = cmd;
        activityCallbacks.sendCommand(cmd, 3);
    }


    /**
     * notifies the polling thread that the response for commands has been received
     */
    public void setResponse(String res) {
        response = res;
        // Each call wakes only one thread waiting on lock.
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * stops the worker threads and disables all controls
     */
    public void stopTest() {
        // Interrupting ends a wait on lock with InterruptedException. The fields are nulled so
        // later calls skip them.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        if (testThread != null) {
            testThread.interrupt();
            testThread = null;
        }
        // Add and remove are disabled here too, unlike handler message 1.
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
        seekBar.setEnabled(false);
        testSpinner.setEnabled(false);
        prevTestButton.setEnabled(false);
        nextTestButton.setEnabled(false);
        runTestButton.setEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the activityCallbacks so we can send events to the host
            activityCallbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setTitleForSection(3);
    }


    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        View view = inflator.inflate(R.layout.engine_fragment, container, false);
        addButton = view.findViewById(R.id.add_button);
        removeButton = view.findViewById(R.id.remove_button);
        prevTestButton = view.findViewById(R.id.prev_button);
        nextTestButton = view.findViewById(R.id.next_button);
        runTestButton = view.findViewById(R.id.run_button);
        seekBar = view.findViewById(R.id.test_seekbar);
        valueText = view.findViewById(R.id.engine_test_value);

        //Setup the list for the sensor data
        ListView listView = view.findViewById(R.id.engine_data);
        // The rows, adapter and lists must exist before the saved sensors are restored below,
        // since addSensor writes to all of them.
        sensorRows = new ArrayList<>();
        sensorAdapter = new SimpleAdapter(getActivity(), sensorRows, R.layout.engine_data_item, new String[]{"sensor_description", "sensor_value"}, new int[]{R.id.sensor_description, R.id.sensor_value});
        listView.setAdapter(sensorAdapter);

        selectedSensors = new ArrayList<>();
        categories = new ArrayList<>();

        //load the previously used sensors, if available
        ArrayList<ECU.ECUElement> previousElements = activityCallbacks.getEcuElements();
        // Restores the sensors kept by the host activity; addSensor drops any duplicates.
        if (previousElements != null && !previousElements.isEmpty()) {
            for (ECU.ECUElement element : previousElements) {
                addSensor(element);
            }
            refreshCategories();
        }

        //setup the test selector spinner
        testSpinner = view.findViewById(R.id.test_spinner);
        ArrayAdapter<String> testAdapter = new ArrayAdapter<>(getActivity(), R.layout.engine_test_item);
        testAdapter.setDropDownViewResource(R.layout.engine_test_dropdown_item);
        testSpinner.setAdapter(testAdapter);

        //enable swipe to delete
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(listView, new ListItemCallback(this));
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());


        ecu = activityCallbacks.getEcu();
        tests = ecu.getTests();
        // With tests available the first one is selected by default; otherwise selectedTest stays
        // null.
        if (!tests.isEmpty()) {
            selectedTest = tests.get(0);
        }


        //setup the callbacks and add the active tests to the list
        // Once the session has ended (link down) the tests are offered as before any session.
        if (!ecu.isActiveTestsSupported() || tests.isEmpty() || !activityCallbacks.isSessionLive()) {
            if (activityCallbacks.isSessionLive())
                testAdapter.add(getActivity().getString(R.string.list_busy));
            else testAdapter.add(getActivity().getString(R.string.test_mode_not_available));
            testSpinner.setEnabled(false);
            valueText.setVisibility(View.INVISIBLE);
            seekBar.setEnabled(false);
            prevTestButton.setEnabled(false);
            nextTestButton.setEnabled(false);
            runTestButton.setEnabled(false);
        } else {
            for (ECU.TestElement element : tests) {
                testAdapter.add(element.name);
            }
            // Spinner and seek bar listeners are attached only in this branch, so in the other
            // branch these controls have no listeners.
            testSpinner.setOnItemSelectedListener(new TestSpinnerListener(this));
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        }
        // Add and remove start disabled whenever no ECU session is live.
        if (!activityCallbacks.isSessionLive()) {
            addButton.setEnabled(false);
            removeButton.setEnabled(false);
        }

        // Click listeners are attached in every case; buttons disabled above receive no clicks
        // until they are enabled.
        addButton.setOnClickListener(new AddSensorClickListener(this));
        removeButton.setOnClickListener(new RemoveSensorClickListener(this));
        prevTestButton.setOnClickListener(new PrevTestClickListener(this));
        nextTestButton.setOnClickListener(new NextTestClickListener(this));
        runTestButton.setOnClickListener(new RunTestClickListener(this));
        // The handler and all lists exist before the polling thread is started.
        uiHandler = new MyHandler(this);
        testThread = new Thread();
        //start polling
        startPolling();
        // Reports screen 3 to the host, the same number used for the title.
        activityCallbacks.setCurrentScreen(3);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Replaces the host's saved list with the ECU's current element for each selected id,
        // which onCreateView restores next time.
        ArrayList<ECU.ECUElement> previousElements = activityCallbacks.getEcuElements();
        if (previousElements != null) {
            previousElements.clear();
            for (ECU.ECUElement element : selectedSensors) {
                previousElements.add(ecu.getElement(element.id));
            }
        }
        activityCallbacks = null;
        // Interrupts both worker threads and drops the handler reference.
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
        if (testThread != null) {
            testThread.interrupt();
            testThread = null;
        }
        uiHandler = null;
    }

}
