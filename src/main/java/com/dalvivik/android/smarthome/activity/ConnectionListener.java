/*
 * Handles the binding between NfcDetectorActivity2 and HdlService. On connect, it stores the
 * binder in the activity's hdlService field and schedules a DelayedCommand for later. That command
 * reads both that field and the panel held here. On disconnect, the field is cleared.
 */
package com.dalvivik.android.smarthome.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;

class ConnectionListener implements ServiceConnection {
    final NfcDetectorActivity2 activity;
    final MultifunctionTouchPanel panel;

    ConnectionListener(NfcDetectorActivity2 activity, MultifunctionTouchPanel panel) {
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
        Log.w("Tasdf", "onServiceConnected()");
        activity.hdlService = (HdlService.ServiceBinder) iBinder;
        // The no-argument Handler uses the looper of the thread delivering this callback, which
        // for service connections is the main thread. DelayedCommand reads activity.hdlService
        // when it runs 3500 ms later, not this binder.
        new Handler().postDelayed(new DelayedCommand(this), 3500);
    }

    @Override
    public void onServiceDisconnected(final ComponentName componentName) {
        Log.e("Tasdf", "onServiceDisconnected()");
        // The binding stays registered, so onDestroy still unbinds it.
        activity.hdlService = null;
    }
}
