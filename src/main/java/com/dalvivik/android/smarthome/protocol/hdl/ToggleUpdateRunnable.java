/*
 * Installs the listener's StateListDrawable as the button's background and clears its on, off and
 * current text; it is posted to the main looper after the first on frame.
 */
package com.dalvivik.android.smarthome.protocol.hdl;

class ToggleUpdateRunnable implements Runnable {

    final StatusBitmapListener listener;

    ToggleUpdateRunnable(StatusBitmapListener statusBitmapListener) {
        listener = statusBitmapListener;
    }

    @Override
    public void run()
    {
        listener.button.setBackgroundDrawable(listener.stateDrawable);
        listener.button.setTextOn("");
        listener.button.setTextOff("");
        listener.button.setText("");
    }
}
