/*
 * A bound Android service that gives clients a ServiceBinder on top of the lower-level service it
 * extends. Queued work is an intent to this same service. It carries either a command number (1
 * discovery, 2 status, 3 images) with device extras, or an operation code with a payload and a
 * sleep_after value. Settings calls queue two operations in a row: the settings with 120 in
 * sleep_after, then a follow-up with 0. The binder is made on the first bind and dropped on
 * destroy.
 */
package com.dalvivik.android.smarthome.protocol.hdl.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import lib.common.util.log.Logger;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentConfigCache;
import com.dalvivik.android.smarthome.protocol.hdl.component.BlindComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.TemperatureSensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.BytesListener;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ResponseListener;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ValueListener;

import java.net.InetAddress;

public class HdlService extends AbstractLowLevelHdlService {

    private static final Logger LOG = Logger.getLogger(HdlService.class.getSimpleName(), Log.INFO);

    /**
     * Created lazily in onBind and cleared in onDestroy, so every bind to one service instance
     * gets the same binder.
     */
    protected ServiceBinder binder;

    /**
     * Client-facing API. Most calls queue work by sending an intent back to this service;
     * requestTemperature, cancelImages and setOutput act directly.
     */
    public class ServiceBinder extends Binder {

        /**
         * The listener is added before the intent is queued, so a reply can't arrive before
         * something is registered to take it. Page, column and row go both to that registration
         * and into the extras, and cancelImages passes the same three values.
         */
        public void requestImages(HdlComponent component, int page, int column, int row, ResponseListener responseListener) {
            addImageListener(component, page, column, row, responseListener);

            Intent intent = new Intent(HdlService.this.getApplicationContext(), HdlService.class);
            intent.putExtra("command", 3);
            intent.putExtra("subnet_id", component.getSubnet());
            intent.putExtra("device_id", component.getDeviceId());
            intent.putExtra("device_type", component.getDeviceType());
            intent.putExtra("page", page);
            intent.putExtra("column", column);
            intent.putExtra("row", row);
            startService(intent);
        }

        public void addListener(CommandCallback callback) {
            HdlService.this.addListener(callback);
        }

        /**
         * Same order as requestImages: listener first, then command 2 with subnet, device and type
         * extras.
         */
        public void requestStatus(HdlComponent component, ValueListener callback) {
            addComponentStatusListener(component, callback);

            Intent intent = new Intent(HdlService.this.getApplicationContext(), HdlService.class);
            intent.putExtra("command", 2);
            intent.putExtra("subnet_id", component.getSubnet());
            intent.putExtra("device_id", component.getDeviceId());
            intent.putExtra("device_type", component.getDeviceType());
            startService(intent);
        }

        /**
         * Command 1 carries no device extras.
         */
        public void requestDiscovery() {
            Intent intent = new Intent(HdlService.this.getApplicationContext(), HdlService.class);
            intent.putExtra("command", 1);
            startService(intent);
        }

        public InetAddress getLocalAddress() {
            return HdlService.this.localAddress;
        }

        /**
         * Returns the broadcast address field, not any one device's address.
         */
        public InetAddress getRemoteAddress() {
            return HdlService.this.broadcastAddress;
        }

        public String getNetworkName() {
            return HdlService.this.wifiName;
        }

        /**
         * The componentConfig listener is registered for every component, even for a type that
         * none of the branches handles, which then sends nothing. channel is used only for
         * temperature sensors; panels, DLPs and blinds always get 0x01 in that byte.
         */
        public void requestTemperature(HdlComponent component, ComponentConfigCache componentConfig, int channel) {
            LOG.debug("loadTemperature()");
            addComponentStatusListener(component, componentConfig);
            if (component instanceof TemperatureSensorComponent) {
                // Both packet branches start from buildPacket, write fixed bytes at 16 and at 21
                // to 25, and call addChecksum only after the last write.
                byte[] bytes = buildPacket(HdlService.this.getLocalAddress());

                bytes[16] = 0x0C;
                bytes[21] = 0x1C;
                bytes[22] = 0x00;
                // The cast keeps only the low 8 bits, so an id of 256 would be sent as 0.
                bytes[23] = (byte) component.getSubnet();
                bytes[24] = (byte) component.getDeviceId();
                bytes[25] = (byte) channel;

                addChecksum(bytes);
                sendPacket(bytes);
            } else if (component instanceof DlpComponent || component instanceof MultifunctionTouchPanel || component instanceof BlindComponent) {
                byte[] bytes = buildPacket(HdlService.this.getLocalAddress());

                bytes[16] = 0x0C;
                bytes[21] = 0x19;
                bytes[22] = 0x48;
                bytes[23] = (byte) component.getSubnet();
                bytes[24] = (byte) component.getDeviceId();
                bytes[25] = 0x01;

                addChecksum(bytes);
                sendPacket(bytes);

            } else if (component instanceof SensorComponent2) {
                // Sensors, relays and heating go through the service's own request methods instead
                // of a packet built here.
                requestSensorStatus(component.getSubnet(), component.getDeviceId());
            } else if (component instanceof RelayComponent || component instanceof HeatingComponent) {
                HdlService.this.requestStatus(component.getSubnet(), component.getDeviceId());
            }
        }

        /**
         * The listener is removed first, then pending requests for the same page, column and row
         * are cancelled.
         */
        public void cancelImages(HdlComponent component, final int page, final int column, final int row) {
            removeImageListener(component, page, column, row);
            cancelImageRequests(component.getSubnet(), component.getDeviceId(), page, column, row);
        }

        public void removeListener(CommandCallback callback) {
            HdlService.this.removeListener(callback);
        }

        /**
         * Queued through an intent; sleepAfter travels as the sleep_after extra. A null payload is
         * passed through as is.
         */
        protected void sendOperation(HdlComponent component, int commandCode, byte[] payload, int sleepAfter) {
            // Every operation passes through here, so the order of sendOperation calls is the
            // order their intents are started.
            Intent intent = new Intent(HdlService.this.getApplicationContext(), HdlService.class);
            intent.putExtra("operation_code", commandCode);
            intent.putExtra("subnet_id", component.getSubnet());
            intent.putExtra("device_id", component.getDeviceId());
            intent.putExtra("device_type", component.getDeviceType());
            intent.putExtra("content_bytes", payload);
            intent.putExtra("sleep_after", sleepAfter);
            startService(intent);
        }

        public void sendCurtainCommand(HdlComponent component, int channel, int action) {
            // Channel and action are each cut to one byte, and no sleep_after is asked for.
            byte[] payload = {(byte) channel, (byte) action};
            sendOperation(component, 0xE3E0, payload, 0);
        }

        public void sendHeatingSettings(HdlComponent component, boolean celsius, boolean on, int mode, int setpoint1, int setpoint2, int setpoint3, int setpoint4) {
            // celsius is inverted on the wire: true sends 0, false sends 1.
            byte[] payload = {
                    (byte) (celsius ? 0 : 1), (byte) (on ? 1 : 0), (byte) mode, (byte) setpoint1, (byte) setpoint2, (byte) setpoint3, (byte) setpoint4
            };
            // Each setpoint keeps only its low 8 bits, so 300 would go out as 44. The follow-up
            // 0x1944 carries no payload.
            sendOperation(component, 0x1946, payload, 120);
            sendOperation(component, 0x1944, null, 0);
        }

        /**
         * The payload is always 10 bytes, with the last two fixed at zero.
         */
        public void sendFloorHeatingSettings(HdlComponent component, int channel, int status, boolean celsius, boolean on, int mode, int setpoint1, int setpoint2, int setpoint3, int setpoint4) {
            // Byte two packs status into the high nibble and on into bit 0: status 3 with on
            // gives 0x31. A status above 15 overflows the byte.
            byte[] payload = {
                (byte) channel,
                (byte) (status * 0x10 + (on ? 1 : 0)),
                (byte) (celsius ? 0 : 1),
                (byte) mode,
                (byte) setpoint1,
                (byte) setpoint2,
                (byte) setpoint3,
                (byte) setpoint4,
                0x00,
                0x00
            };
            // Settings go first with 120 in sleep_after, then the follow-up operation carrying the
            // channel alone.
            sendOperation(component, 0x1C5C, payload, 120);
            sendOperation(component, 0x1C5E, new byte[]{(byte) channel}, 0);
        }

        public void sendDimming(HdlComponent component, int channel, int level) {
            // Four bytes: channel, level and two zeros. A level over 255 wraps, so 256 sends 0.
            byte[] payload = {(byte) channel, (byte) level, 0x00, 0x00};
            sendOperation(component, 0x0031, payload, 120);
            // Followed by 0x0033 with no payload, the same settings-then-follow-up order as the
            // heating calls.
            sendOperation(component, 0x0033, null, 0);
        }

        public void registerBytesListener(BytesListener listener) {
            setPacketListener(listener);
        }

        public void setOutput(HdlComponent component, boolean status, final int output) {
            toggleButton(component, status, output);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOG.info("onBind()");
        // Checked so that repeated binds share one ServiceBinder rather than each getting a new
        // one.
        if (binder == null) {
            binder = new ServiceBinder();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        // Dropped here so the destroyed service no longer holds its binder.
        binder = null;
        super.onDestroy();
    }

}
