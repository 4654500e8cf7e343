package com.bridavan.elmscantoyota;

import android.view.View;

class PrevTestClickListener implements View.OnClickListener {

    final EngineFragment session;

    PrevTestClickListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onClick(View v) {
        // One step down, not below the test's minimum; message 4 moves the seek bar, whose
        // listener shows the value.
        if (session.currentValue > session.baseValue) {
            session.currentValue--;
            session.uiHandler.sendEmptyMessage(4);
        }
    }
}
