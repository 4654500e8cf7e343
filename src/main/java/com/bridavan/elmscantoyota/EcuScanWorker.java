package com.bridavan.elmscantoyota;

import android.os.Handler;

import java.util.ArrayList;

/**
 * What EcuQueryRunnable reads one module with: its commands go out through the host with the
 * screen number the creator gives, and setResponse wakes the runnable waiting on lock.
 */
class EcuScanWorker {

    /** Static, so one lock is shared by every worker. setResponse notifies a single waiter. */
    static final Object lock = new Object();
    final ActivityCallbacks callbacks;
    final int screen;
    ECU ecu;
    int moduleId;
    Handler handler;
    ArrayList<String> queryModes;
    String pendingCommand, response;

    EcuScanWorker(ActivityCallbacks callbacks, int screen, ECU ecu, int moduleId, Handler handler) {
        this.callbacks = callbacks;
        this.screen = screen;
        this.ecu = ecu;
        this.moduleId = moduleId;
        this.handler = handler;
    }

    /** sends a command through the host activity, kept as pendingCommand for compilePID */
    void sendCommand(String command) {
        pendingCommand = command;
        callbacks.sendCommand(command, screen);
    }

    /** stores the reply, then wakes the runnable waiting on lock */
    public void setResponse(String res) {
        response = res;
        synchronized (lock) {
            lock.notify();
        }
    }
}
