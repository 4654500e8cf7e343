package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class QueryRunnable implements Runnable {

    final SensorsFragment session;

    QueryRunnable(SensorsFragment sess) {
        session = sess;
    }

    @Override
    public void run() {
        ArrayList<String> commands = session.ecu.getQueryCommands();
        synchronized (SensorsFragment.LOCK) {
            try {
                for (String command : commands) {
                    session.sendCommand(command);
                    SensorsFragment.LOCK.wait();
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
