/*
 * Shows the scan settings and results and holds the state that ScanButtonListener and ScanTask
 * share. The button listener fills the address, protocol and rate fields and calls startScan;
 * ScanTask then sends commands through sendCommand and waits on the static lock, which setResponse
 * notifies when the activity hands back a reply. Progress comes back as numbered handler messages
 * that MyHandler applies, adding found combinations to elements for ListAdapter to draw. Detaching
 * clears callbacks and interrupts the scan thread so it stops waiting.
 */
package com.bridavan.elmscantoyota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ScannerFragment extends Fragment {

    /**
     * Static, so all instances share one monitor; ScanTask waits on it and setResponse notifies
     * it, pairing one reply with each sent command.
     */
    static final Object lock = new Object();
    /**
     * Written on the UI thread before the scan thread starts and read by that thread; positions 0
     * to 255 equal addresses because the spinners list 00 to FF in order.
     */
    volatile int startAddress, endAddress;
    /**
     * ScanButtonListener fills protocols with codes from 0 to 2 and rates with 9600, 10400 or
     * both.
     */
    volatile int[] rates, protocols;
    /**
     * Backs the result list; in this file only message 0 adds to it and message 1 clears it, both
     * on the handler's thread.
     */
    private ArrayList<Element> elements;
    /**
     * Last reply stored by setResponse, read by ScanTask after each wait.
     */
    String response;
    CheckBox isoInitCheck, iso9141Check, rate9600Check, rate10400Check;
    Handler handler;
    Thread scanThread;
    Spinner startAddressSpinner, endAddressSpinner;
    Button scanButton;
    ActivityCallbacks callbacks;
    private TextView statusText;
    private ListAdapter resultAdapter;

    final void sendCommand(String command) {
        // callbacks is null once detached: the interrupted scan sends nothing more.
        ActivityCallbacks callbacks = this.callbacks;
        if (callbacks != null)
            callbacks.sendCommand(command, 9);
    }

    /**
     * The thread is created only here, after the listener has filled the scan fields;
     * setCurrentScreen gets the same 9 that sendCommand passes with each command.
     */
    final void startScan() {
        scanThread = new Thread(new ScanTask(this));
        callbacks.setCurrentScreen(9);
        scanThread.start();
    }

    /**
     * Tells why a change of the scan settings was refused, through the handler's message 5.
     */
    final void refuse(int textId) {
        // Going through the handler lets a caller on any thread raise the toast on the handler's
        // thread.
        Message message = handler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("show_toast", getString(textId));
        message.setData(bundle);
        handler.sendMessage(message);
    }

    // Stores the adapter's reply and wakes the scan thread waiting for it
    public void setResponse(String response) {
        // The reply is stored before the notify, so the woken thread reads this value; notify
        // wakes one waiting thread.
        this.response = response;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void stopScan() {
        // The interrupt ends any lock wait in ScanTask with InterruptedException, which ends its
        // run.
        if (scanThread != null)
            scanThread.interrupt();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement ActivityCallbacks; any other activity fails
            // attach with a ClassCastException naming it.
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
        ((MainActivity) activity).setTitleForSection(9);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_scanner, container, false);

        startAddressSpinner = rootView.findViewById(R.id.spinner_start_address);
        endAddressSpinner = rootView.findViewById(R.id.spinner_end_address);
        // Both spinners share one adapter of 256 two-digit hex labels, so a selected position is
        // the address itself, e.g. position 26 shows 1A.
        ArrayAdapter<String> hexArrayAdapter =
                new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_custom);
        hexArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_custom);
        startAddressSpinner.setAdapter(hexArrayAdapter);
        endAddressSpinner.setAdapter(hexArrayAdapter);
        isoInitCheck = rootView.findViewById(R.id.iso_init_checkbox);
        iso9141Check = rootView.findViewById(R.id.iso_9141_checkbox);
        rate9600Check = rootView.findViewById(R.id.rate_9600_checkbox);
        rate10400Check = rootView.findViewById(R.id.rate_10400_checkbox);
        scanButton = rootView.findViewById(R.id.scan_button);
        statusText = rootView.findViewById(R.id.status_textview);
        elements = new ArrayList<>();
        ListView resultList = rootView.findViewById(R.id.result_list);
        resultAdapter = new ListAdapter(getActivity(), elements);
        resultList.setAdapter(resultAdapter);

        for (int i = 0; i < 256; i++)
            hexArrayAdapter.add(String.format("%02X", i));
        hexArrayAdapter.notifyDataSetChanged();
        // The end spinner starts at FF and the start spinner at its first entry, so the default
        // range covers 00 to FF.
        endAddressSpinner.setSelection(255);

        startAddressSpinner.setOnItemSelectedListener(new StartAddressListener(this));
        endAddressSpinner.setOnItemSelectedListener(new EndAddressListener(this));

        isoInitCheck.setOnCheckedChangeListener(new IsoInitCheckListener(this));
        iso9141Check.setOnCheckedChangeListener(new Iso9141CheckListener(this));
        rate9600Check.setOnCheckedChangeListener(new Rate9600CheckListener(this));
        rate10400Check.setOnCheckedChangeListener(new Rate10400CheckListener(this));

        scanButton.setOnClickListener(new ScanButtonListener(this));

        // Created on the thread running onCreateView, so messages posted by ScanTask are handled
        // on that thread, where views may be changed.
        handler = new MyHandler(this);

        // Without a connection the button, spinners and checkboxes are disabled;
        // ScanButtonListener also rechecks the connection on each click.
        if (!callbacks.isConnected()) {
            scanButton.setEnabled(false);
            startAddressSpinner.setEnabled(false);
            endAddressSpinner.setEnabled(false);
            isoInitCheck.setEnabled(false);
            iso9141Check.setEnabled(false);
            rate9600Check.setEnabled(false);
            rate10400Check.setEnabled(false);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // callbacks is cleared before the interrupt, so whatever the waking scan thread still
        // tries to send is dropped by sendCommand.
        callbacks = null;
        if (scanThread != null)
            scanThread.interrupt();
    }

    /**
     * One found combination, copied from a message 0 bundle.
     */
    private static class Element {
        int rate;
        int protocol;
        int address;
    }

    /**
     * Draws elements as title and caption rows; it holds the same list the fragment fills, so
     * notifyDataSetChanged is enough to refresh it.
     */
    public class ListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<Element> elements;
        private LayoutInflater inflater;

        ListAdapter(Context context, ArrayList<Element> elements) {
            this.context = context;
            this.elements = elements;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int index) {
            return elements.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only a missing one is inflated; both get their texts
            // rewritten below.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.main_ecu_item, parent, false);
            Element element = elements.get(position);
            TextView title = convertView.findViewById(R.id.title_textview);
            TextView caption = convertView.findViewById(R.id.caption_textview);
            String proto = "", kind = "";
            switch (element.protocol) {
                case 0:
                    proto = "ISO-14230 5 baud init";
                    break;
                case 1:
                    proto = "ISO-14230 fast init";
                    break;
                case 2:
                    proto = "ISO-9141";
            }
            // Ranges group addresses by kind; 0x40 to 0x57 spans three blocks of eight, and
            // addresses from 0xC8 to 0xFF match none, leaving kind empty.
            if (element.address >= 0x00 && element.address <= 0x0F) kind = "Additional Powertrain";
            else if (element.address >= 0x10 && element.address <= 0x17) kind = "Engine";
            else if (element.address >= 0x18 && element.address <= 0x1F) kind = "Transmission";
            else if (element.address >= 0x20 && element.address <= 0x27) kind = "Additional Chassis";
            else if (element.address >= 0x28 && element.address <= 0x2F) kind = "ABS";
            else if (element.address >= 0x30 && element.address <= 0x37) kind = "Steering";
            else if (element.address >= 0x38 && element.address <= 0x3F) kind = "Suspension";

            else if (element.address >= 0x40 && element.address <= 0x57) kind = "Additional Body";
            else if (element.address >= 0x58 && element.address <= 0x5F) kind = "SRS Airbag";
            else if (element.address >= 0x60 && element.address <= 0x6F) kind = "Combination Meter";
            else if (element.address >= 0x70 && element.address <= 0x7F) kind = "Lightning";
            else if (element.address >= 0x80 && element.address <= 0x8F) kind = "Entertainment / Audio";
            else if (element.address >= 0x90 && element.address <= 0x97) kind = "Communication";
            else if (element.address >= 0x98 && element.address <= 0x9F) kind = "Climate";
            else if (element.address >= 0xA0 && element.address <= 0xBF) kind = "Door, Seat, Window";
            else if (element.address >= 0xC0 && element.address <= 0xC7) kind = "Theft Deterrent";

            // Address 0x10 gives a title ending in 10 - Engine.
            title.setText(getActivity().getString(R.string.ecu_title_caption) + " " + String.format("%02X", element.address) + " - " + kind);
            // Any rate other than 9600 shows the 10400 label.
            caption.setText(getActivity().getString(R.string.ecu_caption_baudrate) + " " + (element.rate == 9600 ? getActivity().getString(R.string.rate_9600_checkbox) : getActivity().getString(R.string.rate_10400_checkbox)) + ", " + getActivity().getString(R.string.ecu_caption_protocol) + " " + proto);
            return convertView;
        }
    }

    private static class MyHandler extends Handler {

        private ScannerFragment fragment;

        public MyHandler(ScannerFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // A detached screen drops what is still queued for it.
            if (fragment.isAdded()) {
                // Cases 1 and 0 change elements and break to the refresh at the end; the others
                // return, since the list is unchanged.
                switch (msg.what) {
                    case 1:
                        fragment.statusText.setText(fragment.getActivity().getString(R.string.progress_caption));
                        fragment.elements.clear();
                        break;
                    // Message 3 only rewrites the status line, e.g. address 16 at 9600 with
                    // protocol 1 shows 10, 9600 and ISO-14230 fast init.
                    case 3:
                        Bundle bundle = msg.getData();
                        String protocol = "";
                        switch (bundle.getInt("ecu_protocol")) {
                            case 0:
                                protocol = "ISO-14230 5 baud init";
                                break;
                            case 1:
                                protocol = "ISO-14230 fast init";
                                break;
                            case 2:
                                protocol = "ISO-9141";
                        }
                        fragment.statusText.setText(fragment.getActivity().getString(R.string.scanner_progress_status_caption) + " " +
                                String.format("%02X", bundle.getInt("ecu_address")) + " " +
                                fragment.getActivity().getString(R.string.ecu_caption_baudrate) + " " +
                                (bundle.getInt("ecu_rate") == 9600 ? "9600" : "10400") + " " +
                                fragment.getActivity().getString(R.string.ecu_caption_protocol) + " " + protocol);
                        return;
                    case 0:
                        bundle = msg.getData();
                        Element element = new Element();
                        element.address = bundle.getInt("ecu_address");
                        element.rate = bundle.getInt("ecu_rate");
                        element.protocol = bundle.getInt("ecu_protocol");
                        fragment.elements.add(element);
                        break;
                    // Message 2 resets the status and the button caption, whether the scan
                    // finished, was stopped or failed the identifier check.
                    case 2:
                        fragment.statusText.setText(fragment.getActivity().getString(R.string.ready_caption));
                        fragment.scanButton.setText(fragment.getActivity().getString(R.string.scan_button_caption));
                        return;
                    case 4:
                        fragment.statusText.setText(fragment.getActivity().getString(R.string.connecting_caption));
                        return;
                    // Message 5 carries the text put in the bundle by refuse.
                    case 5:
                        bundle = msg.getData();
                        fragment.callbacks.showToast(bundle.getString("show_toast"), Toast.LENGTH_SHORT);
                        return;
                    default:
                        return;
                }
                fragment.resultAdapter.notifyDataSetChanged();
            }
        }
    }
}
