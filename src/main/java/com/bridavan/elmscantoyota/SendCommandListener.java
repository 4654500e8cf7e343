/*
 * Send button handler: passes the command box's text to LogFragment.sendCommand exactly as typed,
 * untrimmed.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class SendCommandListener implements View.OnClickListener {

    final LogFragment fragment;

    SendCommandListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.sendCommand(fragment.commandInput.getText().toString());
    }
}
