package com.bridavan.elmscantoyota;

import android.app.Activity;

class RepeatCommandRunnable implements Runnable {

    final LogFragment fragment;

    RepeatCommandRunnable(LogFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Waits half a second, then sends lastCommand again on the UI thread; its reply starts the
     * next repeat through appendResponse.
     */
    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The box may have been unticked, or the screen left, during the pause.
                if (fragment.isAdded() && fragment.repeatCheckBox.isChecked())
                    fragment.sendCommand(fragment.lastCommand);
            }
        });
    }
}
