/*
 * Runs the command list on a worker thread, one command at a time, and passes each reply to the
 * ECU. When every command has run, it posts message 0 to the fragment's handler.
 */
package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class DtcReadRunnable implements Runnable {

    final DtcFragment session;
    final ArrayList<String> commands;


    DtcReadRunnable(DtcFragment sess, ArrayList<String> cmds) {
        session = sess;
        commands = cmds;
    }

    @Override
    public void run() {
        synchronized (DtcFragment.LOCK) {
            try {
                for (String command : commands) {
                    session.sendCommand(command);
                    // wait releases the lock until another thread notifies it. An interrupt throws
                    // into the catch, which skips the remaining commands and the message.
                    DtcFragment.LOCK.wait();
                    session.ecu.compilePID(session.lastCommand, session.response);
                }
                if (!Thread.currentThread().isInterrupted() && session.handler != null) {
                    session.handler.sendEmptyMessage(0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
