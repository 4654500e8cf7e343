package com.bridavan.elmscantoyota;

import android.widget.ListView;

class ListItemCallback implements SwipeDismissTouchListener.DismissCallbacks {

    final EngineFragment session;

    ListItemCallback(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onDismiss(ListView listView, int[] positions) {
        // Positions come in ascending order, so removing from the last keeps the others valid.
        session.ready = false;
        for (int i = positions.length - 1; i >= 0; i--) {
            session.sensorRows.remove(positions[i]);
            session.selectedSensors.remove(positions[i]);
        }
        session.sensorAdapter.notifyDataSetChanged();
        session.refreshCategories();
        session.ready = true;
    }
}
