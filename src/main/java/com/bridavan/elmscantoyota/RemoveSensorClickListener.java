package com.bridavan.elmscantoyota;

import android.view.View;

class RemoveSensorClickListener implements View.OnClickListener {

    final EngineFragment session;

    RemoveSensorClickListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onClick(View v) {
        // Takes every sensor off the list; ready is off while the lists change.
        session.ready = false;
        session.sensorRows.clear();
        session.selectedSensors.clear();
        session.sensorAdapter.notifyDataSetChanged();
        session.refreshCategories();
        session.ready = true;
    }
}
