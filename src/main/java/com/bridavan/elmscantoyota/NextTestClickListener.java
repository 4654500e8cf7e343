package com.bridavan.elmscantoyota;

import android.view.View;

class NextTestClickListener implements View.OnClickListener {

    final EngineFragment session;

    NextTestClickListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onClick(View v) {
        // One step up, not above the test's maximum; message 4 moves the seek bar, whose
        // listener shows the value.
        if (session.currentValue < session.maxValue) {
            session.currentValue++;
            session.uiHandler.sendEmptyMessage(4);
        }
    }
}
