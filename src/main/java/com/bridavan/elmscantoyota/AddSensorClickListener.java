/*
 * Each click builds a fresh EngineFragment.AddSensorsDialog, gives it the owning fragment through
 * setSession and shows it with that fragment's FragmentManager under the tag add_sensors.
 */
package com.bridavan.elmscantoyota;

import android.view.View;

class AddSensorClickListener implements View.OnClickListener {

    final EngineFragment session;

    AddSensorClickListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onClick(View v) {
        // Shows the sensor chooser for this fragment.
        EngineFragment.AddSensorsDialog dialog = new EngineFragment.AddSensorsDialog();
        dialog.setSession(session);
        dialog.show(session.getFragmentManager(), "add_sensors");
    }
}
