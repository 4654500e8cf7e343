/*
 * Turns seek bar moves into a test value: currentValue becomes baseValue plus progress, the ECU
 * formats it for the current testId into valueText, and updateButtons refreshes the controls.
 */
package com.bridavan.elmscantoyota;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final EngineFragment session;

    SeekBarListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is the offset from baseValue.
        session.currentValue = session.baseValue + progress;
        // Example: baseValue 10 and progress 5 give currentValue 15, and the label shows
        // getValueForTestID's text for 15.
        session.valueText.setText(session.ecu.getValueForTestID(session.testId, session.currentValue));
        session.updateButtons();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
