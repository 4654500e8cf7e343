package com.bridavan.elmscantoyota;

import java.util.ArrayList;

/**
 * The engine screen's polling thread: one command per distinct category of the selected sensors,
 * each sent and answered under EngineFragment.lock, then message 0 refreshes the rows.
 */
class PollingRunnable implements Runnable {

    /**
     * Held around each send and its reply, by this thread and the test thread. wait() on
     * EngineFragment.lock releases only that lock, so this one keeps a second command from going
     * out while a reply is awaited.
     */
    static final Object turn = new Object();

    final EngineFragment session;

    PollingRunnable(EngineFragment session) {
        this.session = session;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Nothing is sent while the lists are being changed or nothing is selected.
                if (session.ready && !session.categories.isEmpty()) {
                    ArrayList<String> commands = new ArrayList<>(session.categories);
                    for (String category : commands) {
                        synchronized (turn) {
                            synchronized (EngineFragment.lock) {
                                if (Thread.currentThread().isInterrupted())
                                    return;
                                session.sendCommand(category);
                                EngineFragment.lock.wait();
                                session.ecu.compilePID(session.command, session.response);
                            }
                        }
                    }
                    if (session.uiHandler != null)
                        session.uiHandler.sendEmptyMessage(0);
                }
                // The pause outside the lock lets a waiting test take its turn.
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // stopTest or onDetach ended polling.
        }
    }
}
