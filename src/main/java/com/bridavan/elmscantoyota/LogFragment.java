/*
 * Provides a console: typed commands are echoed into a list and sent through the host activity,
 * and each reply is appended with a receive prefix. The keywords MANUALINIT and AUTOINIT are
 * handled locally by switching diagnostic mode, not sent. With the repeat box checked, every reply
 * starts a RepeatCommandRunnable thread for the last command. The options menu clears the console
 * or exports it to a timestamped text file in an ELMScan folder on external storage.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFragment extends Fragment {

    /**
     * Holds the console lines that are shown in the list and written by export.
     */
    private ArrayAdapter<String> consoleAdapter;
    EditText commandInput;
    CheckBox repeatCheckBox;
    /**
     * Kept empty and used only to clear the input box.
     */
    private StringBuffer buffer;
    /**
     * Empty until the first send; appendResponse repeats only when it is non-empty.
     */
    String lastCommand;
    private TextView.OnEditorActionListener editorListener = new CommandEditorListener(this);
    private ActivityCallbacks activityCallbacks;


    /**
     * executes the command
     */
    final void sendCommand(String cmd) {

        // Without a connected adapter, nothing is logged or sent; only a toast appears.
        if (!activityCallbacks.isConnected()) {
            activityCallbacks.showToast(this.getString(R.string.no_adapter_is_connected), Toast.LENGTH_SHORT);
        } else {
            // An empty command does nothing and leaves the input as it is.
            if (cmd.length() > 0) {
                // Matching is trimmed and case-insensitive, so " manualinit " selects the first
                // branch.
                String upperCmd = cmd.trim().toUpperCase();
                consoleAdapter.add(getActivity().getString(R.string.send) + " " + cmd.trim());
                // These two keywords are never sent to the adapter. Both also clear the
                // session-live flag.
                if (upperCmd.equals("MANUALINIT")) {
                    activityCallbacks.setDiagnosticMode(true);
                    activityCallbacks.setSessionLive(false);
                    consoleAdapter.add(getActivity().getString(R.string.recv) + "\nAutomatic initialization disabled");
                } else if (upperCmd.equals("AUTOINIT")) {
                    activityCallbacks.setDiagnosticMode(false);
                    activityCallbacks.setSessionLive(false);
                    consoleAdapter.add(getActivity().getString(R.string.recv) + "\nAutomatic initialization enabled");
                } else {
                    // An AT command during a live ECU session is logged as a lost ECU connection but
                    // is still sent.
                    if (upperCmd.startsWith("AT")) {
                        if (activityCallbacks.isSessionLive()) {
                            activityCallbacks.setSessionLive(false);
                            consoleAdapter.add(getActivity().getString(R.string.recv) + "\nECU connection lost");
                        }
                    }
                    // 8 is the same number this screen passes to setCurrentScreen and
                    // setTitleForSection.
                    activityCallbacks.sendCommand(cmd, 8);
                }
                // This also runs for the local keywords: the input is cleared and the untrimmed
                // command becomes lastCommand for repeats.
                buffer.setLength(0);
                commandInput.setText(buffer);
                lastCommand = cmd;
            }
        }
    }


    /**
     * appends a new received response to the log
     */
    public void appendResponse(String data) {
        // Carriage returns become newlines, so a multi-line reply shows as separate lines:
        // "A\rB\r" is logged as "A\nB" after trimming.
        String modifiedData = data.replaceAll("\r", "\n");
        consoleAdapter.add(getActivity().getString(R.string.recv) + "\n" + modifiedData.trim());
        // While the box is checked, each reply starts a new thread, so sending continues for as
        // long as replies keep arriving.
        if (repeatCheckBox.isChecked() && lastCommand.length() > 0) {
            new Thread(new RepeatCommandRunnable(this)).start();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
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
        ((MainActivity) activity).setTitleForSection(8);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated only while the drawer is closed. Clear and export stay hidden when
        // no adapter is connected.
        if (!activityCallbacks.isDrawerOpen()) {
            inflater.inflate(R.menu.log_actions, menu);
            MenuItem clearAction = menu.findItem(R.id.action_clear);
            MenuItem exportAction = menu.findItem(R.id.action_export);
            if (!activityCallbacks.isConnected()) {
                clearAction.setVisible(false);
                exportAction.setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.log_fragment, container, false);

        consoleAdapter = new ArrayAdapter<>(getActivity(), R.layout.console_item_main);
        ListView consoleList = view.findViewById(R.id.console_list);
        consoleList.setAdapter(consoleAdapter);
        commandInput = view.findViewById(R.id.command_input);
        commandInput.setOnEditorActionListener(editorListener);
        Button sendButton = view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new SendCommandListener(this));
        consoleList.setOnItemClickListener(new ConsoleItemClickListener(this));

        // Each new view starts with repeat unchecked and no last command.
        lastCommand = "";
        repeatCheckBox = view.findViewById(R.id.log_checkbox);
        repeatCheckBox.setChecked(false);
        buffer = new StringBuffer();

        // With no adapter, the input, send button and repeat box are disabled; sendCommand still
        // checks the connection itself.
        if (!activityCallbacks.isConnected()) {
            sendButton.setEnabled(false);
            repeatCheckBox.setEnabled(false);
            commandInput.setEnabled(false);
        }
        activityCallbacks.setCurrentScreen(8);

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        activityCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear:
                consoleAdapter.clear();
                consoleAdapter.notifyDataSetChanged();
                return true;

            case R.id.action_export:
                // An empty console is not exported; only a toast is shown.
                if (consoleAdapter.isEmpty()) {
                    activityCallbacks.showToast(getActivity().getString(R.string.no_data_loaded), Toast.LENGTH_SHORT);
                    return true;
                }

                // Export requires external storage mounted for writing, and the toast includes the
                // actual state string.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    activityCallbacks.showToast(getActivity().getString(R.string.writing_is_not_allowed) + " " + Environment.getExternalStorageState(), Toast.LENGTH_SHORT);
                    return true;
                }

                File path = Environment.getExternalStorageDirectory();
                // The folder is created if it is missing. If that fails, the FileWriter below
                // throws and the catch reports it.
                File dir = new File(path.getAbsolutePath() + "/ELMScan");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // The timestamp is two-digit day, month and year, an underscore, then 24-hour
                // hours, minutes and seconds.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy_HHmmss", Locale.getDefault());
                String currentDateTime = sdf.format(new Date());
                String filename = "console" + "_" + currentDateTime + ".txt";
                File file = new File(dir, filename);
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    // Writes a header line, then one line per console entry. An IOException shows
                    // the storage error instead of the exported toast; the file is closed either way.
                    writer.write("ELMScan Console Dump\n");
                    for (int i = 0; i < consoleAdapter.getCount(); i++) {
                        writer.write(consoleAdapter.getItem(i) + "\n");
                    }
                } catch (IOException e) {
                    activityCallbacks.showToast(getActivity().getString(R.string.writing_is_not_allowed) + " " + e.getMessage(), Toast.LENGTH_SHORT);
                    return true;
                }

                // The path shown is relative to the external storage root.
                activityCallbacks.showToast(getActivity().getString(R.string.exported_to) + " /ELMScan/" + filename, Toast.LENGTH_SHORT);
                return true;

            default:
                break;
        }

        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
