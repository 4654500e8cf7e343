/*
 * Sends the ECU's clear commands one at a time from a worker thread, waiting on DtcFragment.LOCK
 * after each until notified, then asks the fragment's handler to read the codes again.
 */
package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class DtcClearRunnable implements Runnable {

    final DtcFragment session;

    DtcClearRunnable(DtcFragment sess) {
        session = sess;
    }

    @Override
    public void run() {
        ArrayList<String> commands = session.ecu.getClearCommands();
        synchronized (DtcFragment.LOCK) {
            try {
                for (String command : commands) {
                    session.sendCommand(command);
                    // Replies are not compiled here; an interrupt while waiting jumps to the
                    // catch, so neither the remaining commands nor message 1 are sent.
                    DtcFragment.LOCK.wait();
                }
                // Message 1 re-reads the codes; it is skipped if interrupted or the handler is gone.
                if (!Thread.currentThread().isInterrupted() && session.handler != null)
                    session.handler.sendEmptyMessage(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
