/*
 * Shows the vehicle-info screen and runs the connection sequence with an ELM327 adapter. connect()
 * selects the ECU from the two spinners, fetches the ECU object and opens
 * Connection_Status_Dialog, whose onCreateView sends ATZ or ATI. Every adapter reply then reaches
 * the dialog's onResponse through forwardStatus. onResponse is a state machine in which each state
 * sends the next command through sendCommand, which records it in pendingCommand so the reply can
 * be compiled against it. The stages are ELM detection, module detection, the extended and then
 * standard PID checks, and the init, ECU and final query lists; after them the session is marked
 * live, refreshInfo fills up to five label/value rows and the dialog closes.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class MainFragment extends Fragment {
    
    /**
     * The dialog both shows the connection log and owns the state machine; it reads and writes the
     * parent's ecu, pendingCommand, paused and dismissPending directly, so setParent must be
     * called before it is shown.
     */
    public static class Connection_Status_Dialog extends DialogFragment{
        
        MainFragment parent;
        private String log;
        private TextView logView;
        private ProgressBar progressBar;
        private int state = 0; //0 = inactive, 1 = ELM detection, 2 = module detection, 3 = extended PIDs check, 4 = standard PIDs check, 5 = initialization queries, 6 = ECU queries, 7 = final queries
        /**
         * Index into commandList of the command whose reply is awaited; states 2, 5, 6 and 7
         * advance it by one per reply.
         */
        private int commandIndex;
        /**
         * One detection command list per candidate module; ecuIndex selects the list being tried.
         */
        ArrayList<ArrayList<String>> candidateLists;
        ArrayList<String> commandList;
        private int ecuIndex;
        /**
         * Number of candidates to try. It is 1 in diagnostic mode, so a failed PID check there
         * ends the attempt after one candidate.
         */
        private int ecuCount;
        /**
         * Set only when a PID check compiles with status OK. It is reset to false each time an ELM
         * ID is accepted.
         */
        private boolean connected;
        private Button actionButton;
        private CheckBox autoConnectCheckBox;
        private CheckBox fuelCheckBox;
        SharedPreferences prefs;
        /**
         * Set only by onCancel; onDismiss uses it so a cancelled connection never switches to the
         * info fragment.
         */
        boolean cancelled;
        
        public void setParent(MainFragment parent){
            this.parent = parent;
        }
        
        /**
         * Handles one adapter reply for the current state. Each branch either sends exactly one
         * further command and sets the state that will parse its reply, or stops. A stop leaves
         * progressBar hidden and the log explaining why. State 0 matches no case, so replies after
         * dismissal are ignored.
         */
        public void onResponse(String response){
            switch(state){
                case 1: ////// process ELM ID //////                
                    String outputString = response;
                    // Any reply without "ELM327" ends the attempt with a "no ELM response" log
                    // line.
                    if (outputString.contains("ELM327")){
                        // The last two characters of the reply are dropped, and an echoed "ATZ" or
                        // "ATI" prefix is removed, so only the adapter's ID text is logged.
                        outputString = outputString.substring(0, outputString.length() - 2);
                        if(outputString.startsWith("ATZ") || outputString.startsWith("ATI")){
                            outputString = outputString.substring(3);
                        }
                        outputString = getActivity().getString(R.string.identified_elm, outputString.trim()) + "\n";
                        appendLog(outputString);

                        candidateLists = parent.ecu.getDetectCommandLists();
                        if(candidateLists != null){
                            connected = false;
                            // Diagnostic mode skips the module detection commands and goes
                            // straight to the extended PID check in state 3.
                            if(parent.callbacks.isDiagnosticMode()){
                                ecuCount = 1;
                            }
                            else{
                                ecuCount = candidateLists.size();
                            }
                            ecuIndex = 0;
                            outputString = getActivity().getString(R.string.detect_modules) + "\n";
                            appendLog(outputString);
                            
                            //send first detect command
                            if(!parent.callbacks.isDiagnosticMode()){
                                // The first candidate list is used; a null list ends the attempt
                                // here without trying later candidates.
                                commandList = candidateLists.get(ecuIndex);
                                if(commandList != null){
                                    commandIndex = 0;
                                    state = 2;
                                    // State is set before sending, so the reply to this first
                                    // detection command is handled by case 2.
                                    parent.sendCommand(commandList.get(commandIndex));
                                }
                                else{
                                    outputString = getActivity().getString(R.string.no_modules);
                                    appendLog(outputString);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    
                                }
                            }
                            else{
                                state = 3;
                                parent.sendCommand(parent.ecu.getSendForExtendedPIDs());
                            }
                        }
                        else{
                            outputString = getActivity().getString(R.string.no_modules);
                            appendLog(outputString);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    else{
                        outputString = getActivity().getString(R.string.no_elm_response);
                        appendLog(outputString);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                    
                case 2: //////////// process module detection commands //////
                    // Replies to detection commands are not compiled; each reply only triggers the
                    // next command. After the last one, the extended PID check starts.
                    commandIndex++;
                    if(commandIndex < commandList.size()){
                        parent.sendCommand(commandList.get(commandIndex));
                    }
                    else{ //check ext. PIDs
                        state = 3;
                        parent.sendCommand(parent.ecu.getSendForExtendedPIDs());
                    }
                    break;
                    
                case 3: //////////// process extended PIDs check //////
                    // Tries both CAN protocol settings, true first; the first one whose compile
                    // status is OK wins. If both fail, the setting stays false when case 4 starts.
                    parent.ecu.setupCANProtocol(true);
                    parent.ecu.compilePID(parent.pendingCommand, response);
                    if(parent.ecu.getCompilePIDStatus() == ECU.OK){
                        connected = true;
                        parent.ecu.setupExtendedPIDs();
                    }
                    if(!connected){
                        parent.ecu.setupCANProtocol(false);
                        parent.ecu.compilePID(parent.pendingCommand, response);
                        if(parent.ecu.getCompilePIDStatus() == ECU.OK){
                            connected = true;
                            parent.ecu.setupExtendedPIDs();
                        }
                    }
                    // sendInitCommands moves the machine to state 5, or further if its command
                    // lists are empty.
                    if(connected){
                        //send initialization queries
                        sendInitCommands();
                    }
                    else{ //check std. PIDs
                        state = 4;
                        parent.sendCommand(parent.ecu.getSendForStandardPIDs());                    
                    }
                    break;
                    
                case 4: //////////// process standard PIDs check //////
                    // The first compile uses whichever CAN setting case 3 left, which is false
                    // after both of its attempts failed. The retry then switches to true.
                    parent.ecu.compilePID(parent.pendingCommand, response);
                    if(parent.ecu.getCompilePIDStatus() == ECU.OK){
                        connected = true;
                        parent.ecu.setupStandardPIDs();
                    }
                    if(!connected){
                        parent.ecu.setupCANProtocol(true);
                        parent.ecu.compilePID(parent.pendingCommand, response);
                        if(parent.ecu.getCompilePIDStatus() == ECU.OK){
                            connected = true;
                            parent.ecu.setupStandardPIDs();
                        }
                    }
                    if(connected){
                        //send initialization queries
                        sendInitCommands();
                    }
                    else{
                        // Moves to the next candidate. With three lists, after the second one
                        // fails ecuIndex becomes 2, which is below 3, so detection restarts in
                        // state 2 with the third list and the break skips the "no modules" log. A
                        // null list, or running past ecuCount, falls through to that log.
                        ecuIndex++;
                        if(ecuIndex < ecuCount){ //try next module
                            commandList = candidateLists.get(ecuIndex);
                            if(commandList != null){
                                commandIndex = 0;
                                state = 2;
                                parent.sendCommand(commandList.get(commandIndex));
                                break;
                            }
                        }
                        outputString = getActivity().getString(R.string.no_modules);
                        appendLog(outputString);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                    break;
                    
                case 5: ////////// process initialization query response //////////////
                    // The reply is compiled against pendingCommand, which holds the command just
                    // sent, before the index moves on.
                    parent.ecu.compilePID(parent.pendingCommand, response); //process response
                    commandIndex++;
                    if(commandIndex < commandList.size()){ //if next query - send
                        parent.sendCommand(commandList.get(commandIndex));
                    }
                    else{ //last query
                        sendEcuQueries();
                    }
                    break;
                    
                case 6: ///////// process ECU query response //////////////////
                    parent.ecu.compilePID(parent.pendingCommand, response); //process response
                    commandIndex++;
                    if(commandIndex < commandList.size()){ //if next query - send
                        parent.sendCommand(commandList.get(commandIndex));
                    }
                    else{ //last query
                        sendFinalCommands();
                    }
                    break;
                
                case 7: ///////// process final (info) queries////////////
                    parent.ecu.compilePID(parent.pendingCommand, response); //process response
                    commandIndex++;
                    if(commandIndex < commandList.size()){ //if next query - send
                        parent.sendCommand(commandList.get(commandIndex));
                    }
                    else{ //last query - connection successfull, update interface
                        // The same completion steps run in sendFinalCommands when the final list
                        // is null or empty.
                        parent.statusText.setText(getActivity().getString(R.string.title_online));
                        parent.callbacks.setSessionLive(true);
                        parent.refreshInfo();
                        // If the dialog is paused, dismissal is deferred: dismissPending is set
                        // and onResume performs the dismiss.
                        if(!parent.paused){
                            dismiss();
                        }
                        else{
                            parent.dismissPending = true;
                        }
                    }
                    break;
            }  
        }
        
        /**
         * Begins stage 5. A null or empty init list passes straight on to sendEcuQueries, and then
         * to sendFinalCommands. With all three lists empty, the session goes live without sending
         * any more commands.
         */
        private void sendInitCommands(){
            appendLog(getActivity().getString(R.string.title_online) + "\n" + getActivity().getString(R.string.sending_queries) + "\n");
            state = 5;
            commandIndex = 0;
            commandList = parent.ecu.getInitCommands(); //receive initialization query set

            if(commandList != null && commandList.size() > 0){
                parent.sendCommand(commandList.get(commandIndex)); //send
            }
            else{ //if no queries
                sendEcuQueries(); //pass to ECU queries
            }
        }
        
        private void sendEcuQueries(){
            state = 6;
            commandIndex = 0;
            commandList = parent.ecu.getEcuQueries();

            if(commandList != null && commandList.size() > 0){ //if ECU queries exist - send
                parent.sendCommand(commandList.get(commandIndex));
            }
            else{ //if no queries
                sendFinalCommands(); //go to last step
            }        
        }
        
        private void sendFinalCommands(){
            state = 7;
            commandIndex = 0;
            commandList = parent.ecu.getFinalCommands();

            if(commandList != null && commandList.size() > 0){ //if final queries exist - send
                parent.sendCommand(commandList.get(commandIndex));
            }
            else{ //if no queries - connection successfull, update interface 
                parent.statusText.setText(getActivity().getString(R.string.title_online));
                parent.callbacks.setSessionLive(true);
                parent.refreshInfo();
                if(!parent.paused){
                    dismiss();
                }
                else{
                    parent.dismissPending = true;
                }
            }
        }
        
        /**
         * Appends to the whole log and shows it again. log and logView must both be set before the
         * first call, which onCreateView does at its end.
         */
        private void appendLog(String text){
            log = log + text;
            logView.setText(log);
        }
        
        @Override
        public void onCancel(DialogInterface dialog){
            cancelled = true;
            dismiss();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().setTitle(getString(R.string.make_connection));
            getDialog().setCanceledOnTouchOutside(false);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            
            View root = inflater.inflate(R.layout.connection_status_dialog, container, false);
            actionButton = root.findViewById(R.id.button_status_dialog);
            autoConnectCheckBox = root.findViewById(R.id.checkBoxAutoConnectOnStart);
            fuelCheckBox = root.findViewById(R.id.checkBoxSwitchIntoFuel);
            cancelled = false;
            int savedCategory = -1;
            int savedEcu = -1;
            
            // Each preference read is wrapped in its own try/catch, so a stored value of the wrong
            // type leaves the default of -1 or false.
            try{
                savedCategory = prefs.getInt("autoconnectcategorynumber", -1);
            }
            catch(Exception e){
            }
            try{
                savedEcu = prefs.getInt("autoconnectecunumber", -1);
            }
            catch(Exception e){
            }            
            // The auto-connect choices are kept only for the category/ECU pair they were saved
            // with. Any other selection resets both numbers to -1 and both flags to false, so the
            // checkboxes start unchecked.
            if(savedCategory != parent.callbacks.getSelectedCategory() || savedEcu != parent.callbacks.getSelectedEcu()){
                prefs.edit().putInt("autoconnectcategorynumber", -1).apply();
                prefs.edit().putInt("autoconnectecunumber", -1).apply();
                prefs.edit().putBoolean("autoconnectonstart", false).apply();
                prefs.edit().putBoolean("switchintofuelconsumption", false).apply();
            }
            
            boolean autoConnectOnStart = false;
            boolean switchIntoFuel = false;
            
            try{
                autoConnectOnStart = prefs.getBoolean("autoconnectonstart", false);
            }
            catch(Exception e){
                autoConnectOnStart = false;
            }
            
            try{
                switchIntoFuel = prefs.getBoolean("switchintofuelconsumption", false);
            }
            catch(Exception e){
                switchIntoFuel = false;
            }            

            if(autoConnectOnStart){
                autoConnectCheckBox.setChecked(true);
            }
            if(switchIntoFuel){
                fuelCheckBox.setChecked(true);
            }
            
            // Listeners are attached after the checkboxes are set from preferences, so restoring
            // the saved state does not trigger them.
            actionButton.setOnClickListener(new DialogDismissListener(this));
            autoConnectCheckBox.setOnCheckedChangeListener(new AutoConnectCheckListener(this));
            fuelCheckBox.setOnCheckedChangeListener(new AutoConnectSwitchListener(this));
            
            logView = root.findViewById(R.id.status_dialog_log);
            progressBar = root.findViewById(R.id.status_dialog_progress_bar);
            
            // log is initialized here and logView was looked up just above; appendLog needs both.
            log = "";
            appendLog(getActivity().getString(R.string.starting_elm_detect) + "\n");
            
            // State 1 must be set before the first command is sent, because its reply is parsed as
            // the ELM identification.
            state = 1;
            if(parent.callbacks.isDiagnosticMode()){ //for diagnostic mode
                parent.sendCommand("ATI"); //request ELM id
            }
            else{
                parent.sendCommand("ATZ"); //reset ELM and request ELM id
            }
            return root;
        }
        
        /**
         * Resetting state to 0 makes onResponse ignore any reply that arrives after the dialog
         * closes.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            state = 0;
            parent.connectButton.setEnabled(true);
            
            boolean switchIntoFuel = false;
            try{
                switchIntoFuel = prefs.getBoolean("switchintofuelconsumption", false);
            }
            catch(Exception e){
                switchIntoFuel = false;
            }
            // The info fragment is shown only when the switch-into-fuel preference is on and the
            // dialog closed through completion or the action button; otherwise the main rows are
            // redrawn.
            if(switchIntoFuel && !cancelled){
                parent.callbacks.showInfoFragment();
            }
            else{
                parent.refreshInfo();
            }
        }

        /**
         * The paused flag lives on the parent because the completion code in onResponse and
         * sendFinalCommands checks parent.paused.
         */
        @Override
        public void onPause(){
           super.onPause();
           parent.paused = true;
        }        
        
        @Override
        public void onResume(){
           super.onResume();
           parent.paused = false;
           if(parent.dismissPending){
               parent.dismissPending = false;
               dismiss();
           }
        }
        
    }

    private TextView[] labelViews;
    private TextView[] valueViews;
    private TextView statusText;
    Spinner ecuSpinner;
    private Spinner categorySpinner;
    private ArrayAdapter<CharSequence> ecuAdapter;
    private ArrayAdapter<CharSequence> defaultEcuAdapter;
    ActivityCallbacks callbacks;
    private Button connectButton;
    /**
     * The last command sent; dialog states pass it to compilePID together with the reply.
     */
    private String pendingCommand;
    private ECU ecu;
    private ImageView milLampImage;
    private Connection_Status_Dialog statusDialog;
    private Menu optionsMenu;
    private boolean paused = false;
    /**
     * Set when the connection completes while the dialog is paused; onResume clears it and
     * dismisses.
     */
    private boolean dismissPending = false;
    
    boolean restoreSavedEcu = true;
    
    /**
     * Recording the command before handing it to callbacks ensures pendingCommand already matches
     * when the reply is forwarded.
     */
    private void sendCommand(String cmd){
        pendingCommand = cmd;
        callbacks.sendCommand(cmd, 0);
    }
    
    /**
     * Category 0 shows the default ECU list and category 1 the full ECU list; any other value
     * leaves the current adapter in place.
     */
    void updateEcuSpinner(int category){
        switch(category){
        case 0:
            ecuSpinner.setAdapter(defaultEcuAdapter);
            break;
        case 1:
            ecuSpinner.setAdapter(ecuAdapter);
            break;
        default:
            
        }
    }
    
    private void setInfoRow(int index, String label, String value){
        labelViews[index].setText(label);
        valueViews[index].setText(value);
        labelViews[index].setVisibility(View.VISIBLE);
        valueViews[index].setVisibility(View.VISIBLE);
    }
    
    /**
     * Row 0 is kept visible but blank and rows 1 to 4 are hidden, so the layout keeps one empty
     * row.
     */
    private void clearInfoRows(){
        labelViews[0].setVisibility(View.VISIBLE);
        valueViews[0].setVisibility(View.VISIBLE);
        labelViews[0].setText("");
        valueViews[0].setText("");
        for(int i = 1; i < labelViews.length; i++){
            labelViews[i].setVisibility(View.GONE);
            valueViews[i].setVisibility(View.GONE);
            labelViews[i].setText("");
            valueViews[i].setText("");
        }
        milLampImage.setVisibility(View.GONE);
    }
    
    /**
     * The order matters: the ECU is selected from the spinners before callbacks.getEcu() is read,
     * and ecu is assigned before the dialog is shown, because the dialog's onCreateView starts
     * sending commands and onResponse uses parent.ecu.
     */
    final void connect(){
        connectButton.setEnabled(false);
        callbacks.setSessionLive(false);
        clearInfoRows();
        callbacks.selectEcu(categorySpinner.getSelectedItemPosition(), ecuSpinner.getSelectedItemPosition());
        
        ecu = callbacks.getEcu(); //get ecu object
        statusDialog = new Connection_Status_Dialog();
        statusDialog.setParent(this);
        statusDialog.show(getFragmentManager(), "connection_status_dialog");
    }

    /**
     * Rows are filled in the order model, vehicle spec, VIN, calibration ID and DTCs. currentRow
     * advances only for non-empty values, so with no model code and no spec the VIN lands in row
     * 0. Five values fit the five row views.
     */
    private void refreshInfo(){
        String text;
        int currentRow = 0;
        if(ecu != null){
            // Model and engine names are derived on the ECU object before they are read.
            ecu.setModelAndEngineNameAuto();
            text = ecu.getModelCode();
            if(!text.trim().isEmpty()){
                String str = ecu.getModelName();
                if(!str.isEmpty()){
                    text += " (" + str + ")";
                }
                setInfoRow(currentRow, getActivity().getString(R.string.model), text);
                currentRow++;
            }
            
            text = ecu.getVehicleSpec();
            if(!text.trim().isEmpty()){
                String str = ecu.getEngineName();
                // With an engine name the row shows the name and the displacement in cc; without
                // one it shows the raw vehicle spec.
                if(str.isEmpty()){
                    setInfoRow(currentRow, getActivity().getString(R.string.vehicle_spec), ecu.getVehicleSpec());
                }
                else{
                    setInfoRow(currentRow, getActivity().getString(R.string.vehicle_spec), str + " (" + ecu.getEngineDisplacement() + " cc)");
                }
                currentRow++;
            }

            text = ecu.getVIN();
            if(!text.isEmpty()){
                setInfoRow(currentRow, getActivity().getString(R.string.vin), text);
                currentRow++;
            }
            
            text = ecu.getCalibrationID();
            if(!text.isEmpty()){
                setInfoRow(currentRow, getActivity().getString(R.string.calibration_id), text);
                currentRow++;
            }

            text = ecu.getDTCString();
            if(!text.isEmpty()){
                setInfoRow(currentRow, getActivity().getString(R.string.dtcs), text);
            }
            
            if(ecu.getMILLamp()){
                milLampImage.setVisibility(View.VISIBLE);
            }
            else{
                milLampImage.setVisibility(View.GONE);
            }
            
        }
        else{
            // With no ECU object, the rows return to the cleared layout.
            clearInfoRows();
        }
    }
    
    /**
     * optionsMenu is set in onCreateOptionsMenu, which must have run before this is called. The
     * menu item is switched to its disconnect title and icon whether or not auto-connect starts.
     */
    public void checkAutoConnect(){
        MenuItem item = optionsMenu.findItem(R.id.connect);
        if(item != null){
            item.setTitle(getActivity().getString(R.string.disconnect));
            item.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_action_eject));
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean autoConnect = false;
        try{
            autoConnect = prefs.getBoolean("autoconnectonstart", false);
        }
        catch(Exception e){
            autoConnect = false;
        }
        
        if(autoConnect){
            connect();
        }
    }
    
    /**
     * This is the entry point for adapter replies; before connect() has created a dialog, replies
     * are dropped.
     */
    public void forwardStatus(String response){
        if(statusDialog != null){
            statusDialog.onResponse(response);
        }
    }
    
    /**
     * Shows the offline status and the connect item again, and reloads ecu from the callbacks so
     * refreshInfo draws its current data.
     */
    public void onConnected(){
        statusText.setText(getActivity().getString(R.string.title_offline));
        ecu = callbacks.getEcu();
        refreshInfo();
        connectButton.setEnabled(true);
        MenuItem item = optionsMenu.findItem(R.id.connect);
        if(item != null){
            item.setTitle(getActivity().getString(R.string.connect));
            item.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_action_play));
        }
    }
    
    /**
     * This only makes the item visible when a Bluetooth adapter exists; it never hides it.
     */
    public void updateMenuVisibility(){
        MenuItem item = optionsMenu.findItem(R.id.connect);
        if(item != null && BluetoothAdapter.getDefaultAdapter() != null){
            item.setVisible(true);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // The host activity must implement ActivityCallbacks. A failed cast is rethrown with
            // the activity's name in the message.
            callbacks = (ActivityCallbacks)activity;
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity)activity).setTitleForSection(0);
    }
        
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        // optionsMenu is stored even while the drawer is open, but the menu is inflated only when
        // the drawer is closed.
        if(!callbacks.isDrawerOpen()){
            inflater.inflate(R.menu.main, menu);
            MenuItem item = menu.findItem(R.id.connect);
            // Precedence groups this as (no Bluetooth adapter and connection mode 0) or not
            // activated. For example, with an adapter present but not activated, the item is
            // hidden.
            if(item != null && (BluetoothAdapter.getDefaultAdapter() == null && callbacks.getConnectionMode() == 0 || !callbacks.isActivated())){
                item.setVisible(false);
            }
            
            if(callbacks.isConnected()){
                if(item != null){
                    item.setTitle(R.string.action_disconnect);
                    item.setIcon(getResources().getDrawable(R.drawable.ic_action_eject));
                }
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);

        categorySpinner = rootView.findViewById(R.id.main_category_spinner);
        ArrayAdapter <CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.main_category_spinner_array, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        
        ecuSpinner = rootView.findViewById(R.id.main_ecu_spinner);
        ecuAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.main_ecu_spinner_array, R.layout.simple_spinner_item);
        ecuAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        defaultEcuAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.main_default_ecu_spinner_array, R.layout.simple_spinner_item);
        defaultEcuAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // The adapter set here is replaced by updateEcuSpinner below when the saved category is 0.
        ecuSpinner.setAdapter(ecuAdapter);
        
        // The listener is registered before the saved category is selected.
        categorySpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener(this));
        
        categorySpinner.setSelection(callbacks.getSelectedCategory());
        updateEcuSpinner(callbacks.getSelectedCategory());
        
        statusText = rootView.findViewById(R.id.status_main);
        if(callbacks.isSessionLive()){
            statusText.setText(getActivity().getString(R.string.title_online));
        }
        else{
            statusText.setText(getActivity().getString(R.string.title_offline));
        }
        
        ecu = callbacks.getEcu();
        // The arrays hold exactly five rows, which bounds the rows refreshInfo can fill.
        labelViews = new TextView[5];
        valueViews = new TextView[5];
        labelViews[0] = rootView.findViewById(R.id.label_info_row_0);
        labelViews[1] = rootView.findViewById(R.id.label_info_row_1);
        labelViews[2] = rootView.findViewById(R.id.label_info_row_2);
        labelViews[3] = rootView.findViewById(R.id.label_info_row_3);
        labelViews[4] = rootView.findViewById(R.id.label_info_row_4);
        valueViews[0] = rootView.findViewById(R.id.value_info_row_0);
        valueViews[1] = rootView.findViewById(R.id.value_info_row_1);
        valueViews[2] = rootView.findViewById(R.id.value_info_row_2);
        valueViews[3] = rootView.findViewById(R.id.value_info_row_3);
        valueViews[4] = rootView.findViewById(R.id.value_info_row_4);
        milLampImage = rootView.findViewById(R.id.image_check_engine);
        // All row views and the MIL image are assigned before this call, since refreshInfo and
        // clearInfoRows use them.
        refreshInfo();
        
        connectButton = rootView.findViewById(R.id.button_connect);
        connectButton.setOnClickListener(new ConnectButtonListener(this));
        
        callbacks.setCurrentScreen(0);
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // callbacks is null after detach, so nothing that uses it may run until the next onAttach.
        callbacks = null;
    }
}
