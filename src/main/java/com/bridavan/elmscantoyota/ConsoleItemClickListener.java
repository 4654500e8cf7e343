package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class ConsoleItemClickListener implements AdapterView.OnItemClickListener {

    final LogFragment fragment;

    ConsoleItemClickListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A logged "send" line ("<send> <command>") puts its command back into the input; reply lines
     * are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String line = (String) parent.getItemAtPosition(position);
        String prefix = fragment.getString(R.string.send) + " ";
        if (line.startsWith(prefix)) {
            fragment.commandInput.setText(line.substring(prefix.length()));
            fragment.commandInput.setSelection(fragment.commandInput.length());
        }
    }
}
