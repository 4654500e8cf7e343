/*
 * Runs the query sequence for one ECU module on a worker thread, one command at a time. Each
 * command is sent through the worker, and the thread then waits on the shared EcuScanWorker.lock
 * until a notify releases it; it then compiles the worker's pendingCommand and response into the
 * ECU object. After the module's own commands, if the module's state is nonzero, each distinct
 * query mode of the ECU elements is sent with the module id appended. In both branches the handler
 * gets an empty message at the end.
 */
package com.bridavan.elmscantoyota;

import java.util.ArrayList;

class EcuQueryRunnable implements Runnable {
    final EcuScanWorker worker;
    
    EcuQueryRunnable(EcuScanWorker worker){
        this.worker = worker;
    }
    
    @Override
    public void run() {
        ArrayList<String> commandList = worker.ecu.getModuleCommands(worker.moduleId);
         
        // wait() must be called while holding this monitor, and it releases the monitor while
        // blocked, so whatever delivers the response can enter the same lock to notify.
        synchronized(EcuScanWorker.lock){
            try{
                if(commandList != null){
                    for(String command : commandList){
                        worker.sendCommand(command);
                        // Once this wait returns, worker.response is read as the reply to the
                        // command sent just before, so each response must be published before the
                        // notify.
                        EcuScanWorker.lock.wait();
                        worker.ecu.compilePID(worker.pendingCommand, worker.response);
                    }
                }

                // A state of 0 skips the mode queries, but the handler is still signalled below.
                if(worker.ecu.getModuleStates().get(worker.moduleId) != 0){
                    worker.queryModes = new ArrayList<String>();
                    // This collects modes in first-seen order without duplicates; elements with
                    // modes A, B, A give the list A, B, so each mode is sent once.
                    for(ECU.ECUElement pid : worker.ecu.getElements()){ //scan Modes list
                        boolean repeat = false;
                        for(String checkPID : worker.queryModes){ //check if already in list
                            if(checkPID.equals(pid.queryMode)){ //if was queried before
                                repeat = true;
                            }
                        }

                        if(!repeat){ //if not in list
                            worker.queryModes.add(pid.queryMode); //add query mode to list
                        }
                    }

                    for(String queryMode : worker.queryModes){ //send for distinct modes
                        // The id is formatted as two uppercase hex digits: module id 10 appends
                        // "0A" and 26 appends "1A".
                        worker.sendCommand(queryMode + String.format("%02X", worker.moduleId)); //query mode followed by module id
                        EcuScanWorker.lock.wait();
                        worker.ecu.compilePID(worker.pendingCommand, worker.response);
                    }
                    
                    if(worker.handler != null){
                        worker.handler.sendEmptyMessage(0);
                    }
                }
                else{
                    if(worker.handler != null){
                        worker.handler.sendEmptyMessage(0);
                    }
                }


            }
            catch(InterruptedException ie){
                ie.printStackTrace();
            }
        }
    }

}
