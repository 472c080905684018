/*
 * Posted by ConnectionListener after binding, it calls setOutput on the listener's panel through
 * the activity's current hdlService, then shows a confirmation toast.
 */
package com.dalvivik.android.smarthome.activity;

import android.widget.Toast;

class DelayedCommand implements Runnable {
    final ConnectionListener listener;

    DelayedCommand(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.hdlService.setOutput(listener.panel, true, 0x04);

        Toast.makeText(listener.activity.getApplicationContext(), "Command sent", Toast.LENGTH_LONG).show();
    }
}
