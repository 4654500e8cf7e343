package com.bridavan.elmscantoyota;

class BlinkTask implements Runnable {

    final TripFragment target;
    final int hide, show;

    /** hide and show are the handler messages that hide and show the blinking field. */
    BlinkTask(TripFragment target, int hide, int show) {
        this.target = target;
        this.hide = hide;
        this.show = show;
    }

    @Override
    public void run() {
        try {
            // blinking is set for the whole blink, so a long click during it starts no second
            // BlinkTask.
            target.blinking = true;
            // Four on/off pairs of 125 ms each give about one second of alternating hide and show
            // messages.
            for (int i = 0; i < 4; i++) {
                if (target.handler != null)
                    target.handler.sendEmptyMessage(hide);
                Thread.sleep(125);
                if (target.handler != null)
                    target.handler.sendEmptyMessage(show);
                Thread.sleep(125);
            }
            target.blinking = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
