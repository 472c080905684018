package com.dalvivik.android.smarthome.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalvivik.android.smarthome.R;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentKeys;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.AbstractLowLevelHdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.HdlService;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.BytesListener;
import com.dalvivik.android.smarthome.util.NetworkUtils;

import lib.common.util.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class NetworkLogActivity extends AppCompatActivity implements BytesListener {

    private static final Logger LOG = Logger.getLogger(NetworkLogActivity.class.getSimpleName(), Log.INFO);

    protected ServiceConnection serviceConnection;
    protected HdlService.ServiceBinder hdlService;

    protected TextView logView;

    @Override
    public void onBytes(byte[] packetBytes) {
        if (packetBytes == null || packetBytes.length < 25) {
            return;
        }
        StringBuilder textBuilder = new StringBuilder();

        final HdlComponent component = AbstractLowLevelHdlService.createComponentFromPacket(packetBytes, false, "ISO-8859-1");

        textBuilder.append("<font color=\"" + toHexColor(component.getDeviceId()) + "\">");
        textBuilder.append("From: ")
                .append(packetBytes[0] & 0xff).append(".").append(packetBytes[1] & 0xff).append(".").append(packetBytes[2] & 0xff).append(".").append(packetBytes[3] & 0xff).append("/")
                .append(component.getSubnet()).append("/")
                .append("<b>").append(component.getDeviceId()).append("</b>, ")
                .append("<b>type ").append("0x").append(String.format("%02X", packetBytes[19] & 0xff)).append(String.format("%02X", packetBytes[20] & 0xff)).append(" (").append(htmlText(component.getDescription())).append(")</b><br/>")
                .append("Operation: ").append("<b>").append("0x").append(String.format("%02X", packetBytes[21] & 0xff)).append(String.format("%02X", packetBytes[22] & 0xff)).append(" (").append(htmlText(ComponentKeys.getOperationDescription(packetBytes))).append(")</b><br/>");

        int dataLength = packetBytes[16] & 0xff;
        if (dataLength > 11) {
            final int maxDataLength = Math.min(dataLength, 78);
            textBuilder.append("Content: ")
                    .append("<b>")
                    .append(NetworkUtils.toHexString(Arrays.copyOfRange(packetBytes, 25, 25 + maxDataLength - 11))).append("</b><br/>")
                    .append("Content: ")
                    .append("<b>[");
            try {
                textBuilder.append(htmlText(new String(packetBytes, 25, maxDataLength - 11, "ISO-8859-1").split("\u0000", 2)[0]));
            } catch (StringIndexOutOfBoundsException e) {
                // TODO: Seems to work fine, but check if that's actually OK?
            } catch (UnsupportedEncodingException e) {
                textBuilder.append(htmlText(new String(packetBytes, 25, maxDataLength - 11).split("\u0000", 2)[0]));
            }
            textBuilder.append("]</b><br/>");
        }
        int routingDeviceId = packetBytes[24] & 0xff;
        textBuilder.append("</font><font color=\"" + toHexColor(routingDeviceId) + "\">")
                .append("Target: ").append(packetBytes[23] & 0xff).append("/").append("<b>").append(routingDeviceId).append("</b>")
                .append("</font>")
                .append("<br/><br/>");

        final String text = textBuilder.toString();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.append(Html.fromHtml(text));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_log);

        this.logView = (TextView) findViewById(R.id.textView_log);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Network log");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_network_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clear:
                logView.setText("");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the HDL service to call methods directly on it.
        final Intent intent = new Intent(getApplicationContext(), HdlService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
                hdlService = (HdlService.ServiceBinder) iBinder;
                hdlService.registerBytesListener(NetworkLogActivity.this);
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // The binding stays registered until onStop unbinds it.
                hdlService = null;
            }
        };
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (hdlService != null) {
            hdlService.registerBytesListener(null);
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        super.onStop();
    }

    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    protected String toHexColor(int deviceId) {
        // TODO: Check if there is something better to do here.
        return "#" + String.format("%02X", 200 * deviceId % 255) + String.format("%02X", 255 * deviceId % 255) + String.format("%02X", 255 * deviceId % 255);
    }
}
