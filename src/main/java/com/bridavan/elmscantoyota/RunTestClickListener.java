package com.bridavan.elmscantoyota;

import android.view.View;

/**
 * Runs the selected test at currentValue on testThread. The command goes out under
 * PollingRunnable.turn and EngineFragment.lock, so it is never in flight together with a polling
 * command.
 */
class RunTestClickListener implements View.OnClickListener, Runnable {

    final EngineFragment session;

    RunTestClickListener(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void onClick(View v) {
        // Counted as pending (and in the total) until the thread gets the lock.
        session.pendingCount++;
        session.totalCount++;
        session.updateButtons();
        session.testThread = new Thread(this);
        session.testThread.start();
    }

    @Override
    public void run() {
        boolean done = false;
        sendMessage(1);
        sendMessage(3);
        try {
            synchronized (PollingRunnable.turn) {
                synchronized (EngineFragment.lock) {
                    // A stop while waiting for the turn sends nothing.
                    if (!Thread.currentThread().isInterrupted()) {
                        session.pendingCount--;
                        session.runningCount++;
                        session.sendCommand(session.selectedTest.command + String.format("%02X", session.currentValue));
                        EngineFragment.lock.wait();
                        done = true;
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopTest or onDetach: the controls stay as they left them.
        }
        // The counts are cleared before message 2, whose updateButtons reads them.
        session.runningCount = 0;
        session.pendingCount = 0;
        session.totalCount = 0;
        if (done)
            sendMessage(2);
    }

    private void sendMessage(int what) {
        if (session.uiHandler != null)
            session.uiHandler.sendEmptyMessage(what);
    }
}
