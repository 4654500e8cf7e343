package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class EcuReadRunnable implements Runnable {

    final DtcFragment session;

    EcuReadRunnable(DtcFragment sess) {
        session = sess;
    }

    @Override
    public void run() {
        ArrayList<String> commands = session.ecu.getEcuCommands();
        synchronized (DtcFragment.LOCK) {
            try {
                for (String command : commands) {
                    session.connectDevice(command);
                    DtcFragment.LOCK.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Message 1 is sent even after an interruption, so handler must be non-null whenever
            // this finishes.
            session.handler.sendEmptyMessage(1);
        }
    }
}
