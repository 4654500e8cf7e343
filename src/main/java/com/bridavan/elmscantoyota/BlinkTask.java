package com.bridavan.elmscantoyota;

class BlinkTask implements Runnable {

    final ClearLongClickListener owner;

    BlinkTask(ClearLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // connected is set for the whole blink, so a long click during it starts no second
            // BlinkTask.
            owner.target.connected = true;
            // Four on/off pairs of 125 ms each give about one second of alternating messages 5 and
            // 6.
            for (int i = 0; i < 4; i++) {
                if (owner.target.handler != null)
                    owner.target.handler.sendEmptyMessage(5);
                Thread.sleep(125);
                if (owner.target.handler != null)
                    owner.target.handler.sendEmptyMessage(6);
                Thread.sleep(125);
            }
            owner.target.connected = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
