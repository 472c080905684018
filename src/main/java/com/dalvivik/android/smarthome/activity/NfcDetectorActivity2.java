/*
 * Creates one touch panel component and binds to HdlService in onCreate, using a
 * ConnectionListener. Once connected, the listener sends a single delayed output command to that
 * panel. The binding is released in onDestroy, so it lasts for the activity's whole lifetime, not
 * just while it is visible.
 */
package com.dalvivik.android.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;

public class NfcDetectorActivity2 extends AppCompatActivity {

    protected ServiceConnection serviceConnection;
    protected HdlService.ServiceBinder hdlService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String tag = "Tasdf2";
        Log.i(tag, "onCreate()");

        // The cast assumes the factory returns a MultifunctionTouchPanel for these arguments;
        // otherwise it throws ClassCastException.
        final MultifunctionTouchPanel panel = (MultifunctionTouchPanel) ComponentFactory.createComponent(1,
                22, 2032, "Garage");

        // Bind to the HDL service to call methods directly on it.
        final Intent intent = new Intent(this, HdlService.class);
        // The listener writes the binder into this activity's hdlService field and keeps the panel
        // for the delayed command.
        serviceConnection = new ConnectionListener(this, panel);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Unbinds the connection made in onCreate, even after a disconnect, since the binding
        // stays registered.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }
}
