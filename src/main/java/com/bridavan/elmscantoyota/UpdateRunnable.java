package com.bridavan.elmscantoyota;

import android.os.Handler;

import java.util.ArrayList;

/**
 * The trip screen's update thread: each tick sends the commands that read the selected elements
 * (each distinct command once), compiles the replies and sends message 0.
 */
class UpdateRunnable implements Runnable {

    final TripFragment fragment;

    UpdateRunnable(TripFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // An element's category is the command that reads it.
        ArrayList<String> commands = new ArrayList<>();
        for (ECU.ECUElement element : fragment.ecu.getElements()) {
            if ((fragment.selectedNames.contains(element.name) || fragment.selectedNamesAlt.contains(element.name))
                    && !commands.contains(element.category))
                commands.add(element.category);
        }
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // wait() releases LOCK until notifyMessage has stored the reply.
                synchronized (TripFragment.LOCK) {
                    for (String command : commands) {
                        fragment.sendCommand(command);
                        TripFragment.LOCK.wait();
                        fragment.ecu.compilePID(fragment.lastCommand, fragment.lastMessage);
                    }
                }
                Handler handler = fragment.handler;
                if (handler != null)
                    handler.sendEmptyMessage(0);
            }
        } catch (InterruptedException e) {
            // onDetach or a new update thread ended this one.
        }
    }
}
