/*
 * Sets up the test controls when a test is picked: its id and value range go into the session, the
 * seek bar restarts at the minimum, and the label shows that value.
 */
package com.bridavan.elmscantoyota;

import android.view.View;
import android.widget.AdapterView;

class TestSpinnerListener implements AdapterView.OnItemSelectedListener {

    final EngineFragment session;

    TestSpinnerListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The seek bar covers the test's range as offsets from its minimum, starting there.
        session.selectedTest = session.tests.get(position);
        session.testId = session.selectedTest.id;
        session.baseValue = session.selectedTest.minValue;
        session.maxValue = session.selectedTest.maxValue;
        session.currentValue = session.baseValue;
        // Example: a test from 20 to 80 gives a seek bar maximum of 60, where progress 0 stands
        // for 20.
        session.seekBar.setMax(session.maxValue - session.baseValue);
        session.seekBar.setProgress(0);
        session.valueText.setText(session.ecu.getValueForTestID(session.testId, session.currentValue));
        session.updateButtons();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
