/*
 * Shows the diagnostic trouble codes of the current ECU and runs reads and clears on a background
 * worker thread. readDtcs checks the connection and DTC support, resets the view and starts a
 * DtcReadRunnable; clearing goes through ClearDTCDialog to clearDtcs and a DtcClearRunnable.
 * sendCommand and setResponse form the exchange: the command is remembered and passed on, and a
 * reply is stored before a thread waiting on LOCK is woken. Handler message 0 ends a read by
 * restoring the menu and lamp and building the list with loadDtcList. Only one worker is held;
 * each new read, clear, reset or detach interrupts the previous one.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class DtcFragment extends Fragment {

	/**
	 * This is a linear search by numeric code that returns the element's position or -1.
	 * loadDtcList relies on it to keep one element per code, so merging n codes takes up to n
	 * squared comparisons.
	 */
	private int indexOfDtc(int dtc) {
		for (int i = 0; i < dtcElements.size(); i++)
			if (dtcElements.get(i).code == dtc) return i;
		return -1;
	}
	
	private ActivityCallbacks callbacks;
    
	Handler handler; 
	
	/**
	 * The handler runs on the looper of the thread that creates it. onCreateView creates it on the
	 * UI thread, so its cases may touch views.
	 */
	private static class MyHandler extends Handler {
		
		private DtcFragment fragment;

		public MyHandler(DtcFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void handleMessage(Message msg) {
			
			// A detached screen drops what is still queued for it.
			if(fragment.isAdded()) {
				
				switch (msg.what) {
					case 0:
						fragment.dtcReading = false;
						if(fragment.readDtcItem != null) fragment.readDtcItem.setVisible(true);
						if(fragment.clearDtcItem != null) fragment.clearDtcItem.setVisible(true);
						fragment.progressBar.setVisibility(View.INVISIBLE);
						if(fragment.ecu.getMILLamp()) fragment.milLamp.setVisibility(View.VISIBLE);
						else fragment.milLamp.setVisibility(View.GONE);
						// Marking the ECU as read makes a recreated view redraw this list from the
						// ECU instead of starting another read.
						fragment.ecu.setDTCReaded(true);
						fragment.loadDtcList();
						break;
					case 1:
						// This passes through the same connection and support checks as the menu
						// item, so an unconnected session only shows a toast.
						fragment.readDtcs();
						break;
					default:
					
				}
				
			}
		}
	}
	
	/**
	 * Keeps the command, so its reply can be compiled against it, and sends it as screen 1.
	 */
	final void sendCommand(String command) {
		
		this.lastCommand = command;
		// callbacks is null once detached: the interrupted worker sends nothing more.
		ActivityCallbacks callbacks = this.callbacks;
		if(callbacks != null)
			callbacks.sendCommand(command, 1);
    	
	}

	/**
	 * LOCK is static, so every DtcFragment instance shares this one monitor for handing over
	 * replies.
	 */
	static final Object LOCK = new Object();
	
	/**
	 * Holds the latest reply; setResponse writes it before notifying LOCK.
	 */
	String response;
	
	String lastCommand;
	
	ECU ecu;
	/**
	 * Each element is one merged list row. Its flags record which of the ECU's current, history,
	 * pending and freeze-frame lists held the code, and several flags can be set at once.
	 */
	public class DTCElement {
		int code;
		String description;
		boolean current;
		boolean history;
		boolean pending;
		boolean freeze;
	}
	private ArrayList<DTCElement> dtcElements;
    /**
     * This is the adapter's backing list. The adapter keeps this reference, so the list is changed
     * in place and followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> dtcRows;
    private SimpleAdapter adapter;
    private MenuItem readDtcItem;
    private MenuItem clearDtcItem;
    private TextView statusText;
    private ProgressBar progressBar;
    private ImageView milLamp;
    private Thread worker;
	/**
	 * This is true from the start of readDtcs until handler message 0. onCreateOptionsMenu reads
	 * it to keep the items hidden when the menu is rebuilt during a read.
	 */
	private boolean dtcReading = false;

	
    private void clearDtcs() {
    	
    	ArrayList<String> commandArray = ecu.getClearCommands();
    	
		// A null or empty command list shows an error toast and starts no worker, leaving the
		// status text unchanged.
		if(commandArray == null || commandArray.isEmpty()) {
			
			callbacks.showToast(getString(R.string.ecu_files_error), Toast.LENGTH_SHORT);
					
			return;
		}
		
		statusText.setText(getActivity().getString(R.string.erasing_dtc));
		progressBar.setVisibility(View.VISIBLE);

	    // Only one worker is kept, so a running read or clear is interrupted before the new thread
	    // replaces it.
	    if (worker!=null) {
	    	
	    	worker.interrupt();
	        worker = null;
	    }

	    worker = new Thread(new DtcClearRunnable(this));   
	    worker.start();    	
    }
    
	private void readDtcs() {
		
		if(!callbacks.isConnected()) {
			
			callbacks.showToast(getString(R.string.not_connected), Toast.LENGTH_SHORT);
			
			return;
		}
		 
		ArrayList<String> commandArray = ecu.getDtcCommands();
				
		// Unsupported DTCs or a null command list stop here with a status message; the menu items
		// and progress bar stay as they were.
		if(!ecu.isDTCSupported() || commandArray == null) {
			
			statusText.setText(getActivity().getString(R.string.dtc_not_supported));
			
			return;
		}
		
		// The whole reading state is set before the worker starts: status text, spinner, hidden
		// items and lamp, emptied ECU lists and emptied rows. This way the view never shows stale
		// codes during a read.
		dtcReading = true;
		statusText.setText(getActivity().getString(R.string.reading_dtc));
		progressBar.setVisibility(View.VISIBLE);
		ecu.clearDTCLists();
		if(readDtcItem != null) readDtcItem.setVisible(false);
		if(clearDtcItem != null) clearDtcItem.setVisible(false);
		milLamp.setVisibility(View.GONE);
	    dtcRows.clear();
	    adapter.notifyDataSetChanged();

		if (worker!=null) {
			
			worker.interrupt();
			worker = null;
		}

		worker = new Thread(new DtcReadRunnable(this, commandArray));   
		worker.start();  	
	}

	private void loadDtcList() {
		
		// Elements are rebuilt from four lists in this order: current, history, pending and freeze
		// frame. The first list only adds codes. Each later list sets its flag on an existing
		// element or adds a new element with just that flag. For example, code 300 found in
		// current and pending gives one element with current and pending true.
		dtcElements.clear();
		statusText.setText(ecu.getDTCString());
		for(Integer code : ecu.getCurrentDtcs()) { // Loop through all current codes
			
			int index = indexOfDtc(code);
			if(index == -1) { // if its not in the array, add as current.
				
				DTCElement currentDTCElement = new DTCElement();
				currentDTCElement.code = code;
				currentDTCElement.description = ecu.getDTCDescription(code);
				currentDTCElement.current = true;
				currentDTCElement.history = false;
				currentDTCElement.pending = false;
				currentDTCElement.freeze = false;
				dtcElements.add(currentDTCElement);
			}
		}
	    for(Integer code : ecu.getHistoryDtcs()) { // Loop through all history codes.
			
			int index = indexOfDtc(code);
			if(index != -1) { // If its in our array, its already in there. Update.
				
				DTCElement currentDTCElement = dtcElements.get(index);
				currentDTCElement.history = true;
				// The element is changed in place, so this stores the same object back.
				dtcElements.set(index, currentDTCElement);
			} else { // otherwise, add it.
				
				DTCElement currentDTCElement = new DTCElement();
				currentDTCElement.code = code;
				currentDTCElement.description = ecu.getDTCDescription(code);
				currentDTCElement.current = false;
				currentDTCElement.history = true;
				currentDTCElement.pending = false;
				currentDTCElement.freeze = false;
				dtcElements.add(currentDTCElement);
			}
		}
	    for(Integer code : ecu.getPendingDtcs()) { // Loop through pending codes.
			
	    	int index = indexOfDtc(code);
			if(index != -1) { // Update if it exists.
				
				DTCElement currentDTCElement = dtcElements.get(index);
				currentDTCElement.pending = true;
				dtcElements.set(index, currentDTCElement);
			} else { // Add otherwise.
				
				DTCElement currentDTCElement = new DTCElement();
				currentDTCElement.code = code;
				currentDTCElement.description = ecu.getDTCDescription(code);
				currentDTCElement.current = false;
				currentDTCElement.history = false;
				currentDTCElement.pending = true;
				currentDTCElement.freeze = false;
				dtcElements.add(currentDTCElement);
			}
		}
      	for(Integer code : ecu.getFreezeFrameDtcs()) { // Loop through freeze codes, skipping zero entries.
			if(code != 0) {
				
		    	int index = indexOfDtc(code);
				if(index != -1) { // Update if it exists.
					
					DTCElement currentDTCElement = dtcElements.get(index);
					currentDTCElement.freeze = true;
					dtcElements.set(index, currentDTCElement);
				} else { // Add otherwise.
					
					DTCElement currentDTCElement = new DTCElement();
					currentDTCElement.code = code;
					currentDTCElement.description = ecu.getDTCDescription(code);
					currentDTCElement.current = false;
					currentDTCElement.history = false;
					currentDTCElement.pending = false;
					currentDTCElement.freeze = true;
					dtcElements.add(currentDTCElement);
				}
				
			}
		}
		// One row is appended per element, with flag keys added only for the flags that are set.
		// dtcRows is not emptied here: readDtcs clears it first, and onCreateView starts with a
		// new list.
		for(DTCElement dtcElement : dtcElements) {
			
	        HashMap<String, String> map = new HashMap<String, String>();
	        // getDTCCode gives the code's display form, while the description was looked up when
	        // the element was created.
	        map.put("dtc_code", ecu.getDTCCode(dtcElement.code));
	        map.put("dtc_description", dtcElement.description);
	        if(dtcElement.current) map.put("dtc_current", getActivity().getString(R.string.current_text));
	        if(dtcElement.history) map.put("dtc_history", getActivity().getString(R.string.history_dtc_text));
	        if(dtcElement.pending) map.put("dtc_pending", getActivity().getString(R.string.pending));
	        if(dtcElement.freeze) map.put("dtc_freeze", getActivity().getString(R.string.freeze_dtc));
	        dtcRows.add(map);
	    	adapter.notifyDataSetChanged();
		}
	}
  
	/**
	 * setFragment must be called before showing, because onClick uses the field directly. Only Yes
	 * starts clearDtcs; No just closes the dialog. A dialog the system recreates has no fragment
	 * (its session ended with the old activity), so there Yes only closes it too.
	 */
	public static class ClearDTCDialog extends DialogFragment implements DialogInterface.OnClickListener {

		private DtcFragment fragment;
		
		public void setFragment(DtcFragment fragment) {
			
			this.fragment = fragment;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			if(which == DialogInterface.BUTTON_POSITIVE && fragment != null) fragment.clearDtcs();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(getActivity().getString(R.string.clear_dtc));
			builder.setPositiveButton(getActivity().getString(R.string.yes), this);
			builder.setNegativeButton(getActivity().getString(R.string.no), this);
			builder.setMessage(getActivity().getString(R.string.clear_dtc_message));
			
			return builder.create();
		}
	}
	
	/**
	 * The reply is stored before notify so the woken thread reads the new value. notify is legal
	 * only while holding LOCK, and it wakes at most one waiting thread.
	 */
	public void setResponse(String response) {
		
		this.response = response;
		
		synchronized (LOCK) {
			LOCK.notify();
		}
	}
	
	/**
	 * This needs the menu items and the full view from onCreateView. It interrupts any worker
	 * without waiting for the thread to end.
	 */
	public void resetDtcView() {
		
		readDtcItem.setVisible(false);
		clearDtcItem.setVisible(false);
		progressBar.setVisibility(View.INVISIBLE);
		milLamp.setVisibility(View.GONE);
		statusText.setText(getActivity().getString(R.string.no_synchronization));
		if (worker!=null) {
			
			worker.interrupt();
			worker = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	
		super.onActivityCreated(savedInstanceState);
		// Without this call the fragment never receives onCreateOptionsMenu or
		// onOptionsItemSelected.
		this.setHasOptionsMenu(true);
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		try {
			
            // A host that does not implement ActivityCallbacks fails here at attach time with a
            // named message.
            callbacks = (ActivityCallbacks) activity;
        } catch (ClassCastException e) {
        	
            throw new ClassCastException(activity.toString() + " must implement activityCallbacks");
        }
		((MainActivity) activity).setTitleForSection(1);
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// While the drawer is open nothing is inflated, so readDtcItem and clearDtcItem keep
		// whatever they held before.
		if(!callbacks.isDrawerOpen()) {
			
			inflater.inflate(R.menu.dtc_menu, menu);
			
	        readDtcItem = menu.findItem(R.id.read_dtc);
	        clearDtcItem = menu.findItem(R.id.clear_dtc);
	        
	        // The items stay hidden while isSessionLive() is false or a read is running. Handler
	        // message 0 shows them again.
	        if(!callbacks.isSessionLive() || dtcReading) {
	        	
	        	readDtcItem.setVisible(false);
	        	clearDtcItem.setVisible(false);	        	
	        }
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// When isSessionLive() is false, only a titled placeholder is shown. ecu, the views, the
		// adapter and handler stay unset on this path.
		if(!callbacks.isSessionLive()) {
			
		    View view = inflater.inflate(R.layout.main_fragment, container, false);
		    TextView title = view.findViewById(R.id.section_label);
		    title.setText(getActivity().getResources().getStringArray(R.array.mcu_groups)[1]);
			return view;
		}
		
	    View view = inflater.inflate(R.layout.dtc_fragment, container, false);
	    // The ECU is fetched once per view creation, and the element list starts empty until
	    // loadDtcList fills it.
	    ecu = callbacks.getEcu();
	    statusText = view.findViewById(R.id.dtc_status_text);
	    progressBar = view.findViewById(R.id.progress_bar);
	    ListView dtcList = view.findViewById(R.id.dtc_list);
	    dtcRows = new ArrayList<HashMap<String, String>>();
        adapter = new SimpleAdapter(getActivity(), dtcRows, R.layout.dtc_row,
                new String[] {"dtc_code", "dtc_description", "dtc_group", "dtc_current", "dtc_history", "dtc_pending", "dtc_freeze"}, 
                new int[] { R.id.dtc_code,R.id.dtc_description, R.id.dtc_group, R.id.dtc_current, R.id.dtc_history, R.id.dtc_pending, R.id.dtc_freeze });
        dtcList.setAdapter(adapter);
	    milLamp = view.findViewById(R.id.mil_lamp);
	    dtcElements = new ArrayList<DTCElement>();
		callbacks.setCurrentScreen(1);
		handler = new MyHandler(this);
		// A finished read is redrawn from the ECU's stored lists; otherwise a new read starts at
		// once.
		if(callbacks.isSessionLive()) {
			
			if(ecu.isDTCReaded()) loadDtcList();
			else readDtcs();
		}

	    return view;
		
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
		// The interrupted worker may still run briefly, but from here on sendCommand finds
		// callbacks null and sends nothing.
		callbacks = null;
		if (worker!=null) {
			
			worker.interrupt();
			worker = null;
		}
		
		handler = null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.read_dtc:
				readDtcs();
				return true;
	        case R.id.clear_dtc:
	            
	        	// The dialog needs this fragment before show, because its onClick calls clearDtcs
	        	// through that field.
	        	ClearDTCDialog dialog = new ClearDTCDialog();
	    		dialog.setFragment(this);			
	    		dialog.show(getActivity().getFragmentManager(), "clear_dtc_dialog");
	        	
	            return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
}
