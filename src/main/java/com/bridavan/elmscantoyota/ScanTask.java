/*
 * Runs the scan on its own thread and reports to the fragment's handler by message number. Each
 * adapter command goes out through the fragment, and the thread then blocks on the shared lock
 * until setResponse delivers the reply. After the reset and init commands, it tries every address,
 * protocol and rate combination with five setup commands and posts a found entry when the last
 * reply lacks ERROR.
 */
package com.bridavan.elmscantoyota;

import android.os.Bundle;
import android.os.Message;

class ScanTask implements Runnable {

    final ScannerFragment fragment;

    ScanTask(ScannerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            String[] initCommands = {"ATZ", "ATE0", "ATAL"}, setupCommands = {"", "", "", "", "81"};
            fragment.handler.sendEmptyMessage(1);
            // Init adapter
            // The thread blocks until setResponse notifies the lock; an interrupt during any wait
            // ends the scan through the catch below. Each command goes out while the lock is held,
            // so its reply cannot notify before the wait.
            synchronized (ScannerFragment.lock) {
                fragment.sendCommand(initCommands[0]);
                ScannerFragment.lock.wait();
            }
            // If the reset reply lacks the expected identifier, message 2 puts the screen back to
            // ready and no address is tried.
            if (!fragment.response.contains("ELM327")) {
                fragment.handler.sendEmptyMessage(2);
                return;
            }
            fragment.handler.sendEmptyMessage(4);
            for (int i = 1; i < initCommands.length; i++) {
                synchronized (ScannerFragment.lock) {
                    fragment.sendCommand(initCommands[i]);
                    ScannerFragment.lock.wait();
                }
            }
            // Attempts multiply: addresses 00 to FF with three protocols and two rates make 256 ×
            // 3 × 2 = 1536 attempts, each of five round trips.
            for (int i = fragment.startAddress; i <= fragment.endAddress; i++) {
                for (int protocol : fragment.protocols) {
                    for (int rate : fragment.rates) {
                        Message message = fragment.handler.obtainMessage(3);
                        final Bundle bundle = new Bundle();
                        bundle.putInt("ecu_address", i);
                        bundle.putInt("ecu_rate", rate);
                        bundle.putInt("ecu_protocol", protocol);
                        message.setData(bundle);
                        fragment.handler.sendMessage(message);
                        switch (protocol) {
                            case 0:
                                setupCommands[0] = "ATSP4";
                                break;
                            case 1:
                                setupCommands[0] = "ATSP5";
                                break;
                            case 2:
                                setupCommands[0] = "ATSP3";
                        }
                        if (rate == 9600)
                            setupCommands[1] = "ATIB96";
                        else if (rate == 10400)
                            setupCommands[1] = "ATIB10";
                        // The address goes in as two hex digits, so address 16 gives ATIIA10 and,
                        // for protocols 0 and 1, the header ATSH8110F0; protocol 2 uses one fixed
                        // header.
                        setupCommands[2] = "ATIIA" + String.format("%02X", i);
                        switch (protocol) {
                            case 0:
                            case 1:
                                setupCommands[3] =
                                        "ATSH81" +
                                                String.format("%02X", i) +
                                                "F0";
                                break;
                            case 2:
                                setupCommands[3] = "ATSH686AF0";
                        }
                        // Each command waits for its own reply before the next is sent, so
                        // afterwards response holds the reply to the last entry, 81.
                        for (String command : setupCommands) {
                            synchronized (ScannerFragment.lock) {
                                fragment.sendCommand(command);
                                ScannerFragment.lock.wait();
                            }
                        }
                        if (!fragment.response.contains("ERROR")) {
                            // The bundle sent with message 3 is reused, so the found entry carries
                            // the same address, rate and protocol.
                            message = fragment.handler.obtainMessage(0);
                            message.setData(bundle);
                            fragment.handler.sendMessage(message);
                            // After a hit the three init commands are resent in order before the
                            // next combination.
                            for (String command : initCommands) {
                                synchronized (ScannerFragment.lock) {
                                    fragment.sendCommand(command);
                                    ScannerFragment.lock.wait();
                                }
                            }
                        }
                    }
                }
            }
            // Message 2 follows only a full run; an interrupt skips it and goes to the catch.
            fragment.handler.sendEmptyMessage(2);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
