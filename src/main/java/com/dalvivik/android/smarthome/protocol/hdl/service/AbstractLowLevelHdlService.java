/*
 * Runs an Android IntentService that sends and receives HDL bus packets over UDP on port 6000.
 * Outgoing requests are assembled in one shared layout by buildPacket, given a CRC by addChecksum,
 * and broadcast by sendPacket; some are instead queued on an AckThread. A background receive loop
 * hands every datagram to a PacketHandler on its own looper thread. That handler decodes the
 * datagram by its operation code and passes the values to registered listeners, keyed by component
 * and, for images, by page and button. Cached local and broadcast addresses and the socket are
 * cleared on network changes and send failures, so the next call resolves and binds them again.
 */
package com.dalvivik.android.smarthome.protocol.hdl.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.Keep;

import lib.common.util.crash.CrashReporter;
import lib.common.util.log.Logger;

import com.dalvivik.android.smarthome.SmartHomeApplication;
import com.dalvivik.android.smarthome.protocol.hdl.ComponentKeys;
import com.dalvivik.android.smarthome.protocol.hdl.component.BlindComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.ComponentFactory;
import com.dalvivik.android.smarthome.protocol.hdl.component.ConfigurableSubComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.CurtainComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.DlpComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.FloorHeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.HeatingComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.LogicComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.LogicComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.MediaComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.MultifunctionTouchPanel;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.RelayComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.SensorComponent2;
import com.dalvivik.android.smarthome.protocol.hdl.component.SoftwareComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.TemperatureSensorComponent;
import com.dalvivik.android.smarthome.protocol.hdl.component.UnknownComponent;
import com.dalvivik.android.smarthome.protocol.hdl.database.HdlContract;
import com.dalvivik.android.smarthome.protocol.hdl.service.ack.AckThread;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.BytesListener;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.CommandCallback;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ResponseListener;
import com.dalvivik.android.smarthome.protocol.hdl.service.listener.ValueListener;
import com.dalvivik.android.smarthome.util.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractLowLevelHdlService extends IntentService {
   private static final Logger LOG = Logger.getLogger(HdlService.class.getSimpleName(), Log.INFO);

   /**
    * Returned from onUnbind; while true, the platform calls onRebind rather than onBind when a
    * client binds again.
    */
   protected boolean rebindAllowed = true;

   /**
    * Bound to port 6000 with broadcast enabled and created lazily by getSocket. The socket is
    * shared by the receive loop and every sender, and is set to null by closeSocket so that the
    * next getSocket call rebinds it.
    */
   protected DatagramSocket socket;
   /**
    * Set true in onCreate and false in onDestroy. It is volatile because the receive thread polls
    * it, and getSocket refuses to create a socket once it is false.
    */
   protected volatile boolean running;

   /**
    * Cached result of getLocalAddress, written into bytes 0-3 of every built packet; null means it
    * must be worked out again.
    */
   protected InetAddress localAddress;
   /**
    * Cached result of getBroadcastAddress, used as the destination of every sendPacket call; null
    * forces it to be resolved again.
    */
   protected InetAddress broadcastAddress;
   /**
    * Matches replies to queued image requests. It is created in onCreate and shut down and set to
    * null by the receive thread after it leaves its loop, so readers copy it to a local and check
    * for null first.
    */
   protected AckThread ackThread;
   /**
    * Callbacks told about found components and send errors; null entries are dropped while the
    * list is being iterated.
    */
   protected List<CommandCallback> listeners = new ArrayList<>();
   /**
    * Optional sink that receives every valid HDL packet after PacketHandler has decoded it.
    */
   protected BytesListener packetListener;
   /**
    * One value listener per component, keyed by ComponentKeys.getKey; a second registration for
    * the same key replaces the first.
    */
   protected Map<String, ValueListener> componentStatusListeners = new HashMap<>();
   /**
    * Image listeners keyed as componentKey-page-button, where button is column + row * 2.
    */
   protected Map<String, ResponseListener> imageListeners = new HashMap<>();

   /**
    * Network name recorded on each connectivity change and stored with every saved component, so
    * rows are tied to the network they were found on.
    */
   protected String wifiName;
   protected SmartHomeApplication app;
   protected BroadcastReceiver networkReceiver;

   /**
    * Thrown nowhere; it is only handed to CrashReporter so that unknown device types show up in
    * crash reports with their type and remark.
    */
   @Keep
   private static class UnknownComponentException extends RuntimeException {
      public UnknownComponentException(UnknownComponent component) {
         // Shows the type in decimal and as four hex digits masked to 16 bits, e.g. type 1234 with
         // remark "x" gives "1234 / 0x04D2 / x".
         super(component.getDeviceType() + " / 0x" + String.format("%04X", (component.getDeviceType() & 0xFFFF)) +
               " / " + component.getRemark());
      }
   }

   /**
    * Reacts to connectivity broadcasts. When the network is connected it drops the cached
    * addresses and asks the service for a quick search, so components on the new network are found
    * again.
    */
   protected class NetworkChangeReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         LOG.debug("wifi onReceive(action:" + intent.getAction() + ")");
         // The NetworkInfo carried by the broadcast itself; it may describe a network other than
         // the active one.
         NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

         if (NetworkUtils.isConnectedType(info)) {
            wifiName = NetworkUtils.getNetworkName(getApplicationContext(), info);
            // Both cached addresses belong to the old network and would put the wrong source IP
            // and destination into new packets.
            localAddress = null;
            broadcastAddress = null;
            restartService();
         }
         else {
            // The broadcast may describe a network that went down while another is still active,
            // so the currently active network is checked before giving up.
            info = NetworkUtils.getActiveNetworkInfo(getApplicationContext());
            if (NetworkUtils.isConnectedType(info)) {
               localAddress = null;
               broadcastAddress = null;
               restartService();
               wifiName = NetworkUtils.getNetworkName(getApplicationContext(), info);
            }
         }
      }

      /**
       * Sends command 1 (quick search) to HdlService through an intent, so the search runs on the
       * service's worker thread rather than on the receiver's thread.
       */
      public void restartService() {
         try {
            Intent intent = new Intent(getApplicationContext(), HdlService.class);
            intent.putExtra("command", 1);
            // startService can throw IllegalStateException when the platform refuses a start; here
            // that is only logged, so no search happens until the next change.
            startService(intent);
         }
         catch (IllegalStateException e) {
            LOG.error(e);
         }
      }
   }

   /**
    * Uses "hdlservice" as the worker thread name that IntentService takes.
    */
   public AbstractLowLevelHdlService() {
      this("hdlservice");
   }

   @SuppressWarnings("WeakerAccess")
   public AbstractLowLevelHdlService(String name) {
      super(name);
      LOG.debug("constructor(name:" + name + ")");
   }

   /**
    * Registers the connectivity receiver and starts two threads: the ack thread, and a receive
    * thread that feeds a PacketHandler on a third, looper-based thread. running must be true
    * before the receive thread starts, or its loop and getSocket would stop at once.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      LOG.verbose("onCreate()");

      app = (SmartHomeApplication) getApplication();

      final IntentFilter networkIntentFilter = new IntentFilter();
      networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      networkReceiver = new NetworkChangeReceiver();
      registerReceiver(networkReceiver, networkIntentFilter);

      running = true;

      // Started here, so an icon request handled right after onCreate finds it
      ackThread = new AckThread("AckPackageThread", AbstractLowLevelHdlService.this);
      ackThread.start();

      // Receive loop: blocks on the shared socket, wraps each datagram in a Message and posts it,
      // so slow decoding never delays the next receive.
      Thread backgroundThread = new Thread("Anonymous network thread") {
         @Override
         public void run() {
            HandlerThread packetHandlerThread = new HandlerThread("PackageDecoderHandlerThread");
            packetHandlerThread.start();
            // The handler runs on its own looper thread, so all packet decoding and listener calls
            // happen there, one message at a time.
            Handler packetHandler = new PacketHandler(packetHandlerThread.getLooper());

            while (running) {
               try {
                  // getSocket returns null only after running has turned false with no socket
                  // left. In that case the loop waits 5 seconds and then checks running again.
                  DatagramSocket datagramSocket = getSocket();
                  if (datagramSocket != null) {
                     // A new 105-byte buffer is needed for each receive because the queued message
                     // keeps a reference to it. Datagrams longer than this are cut to 105 bytes,
                     // and shorter ones leave the rest of the buffer at zero.
                     byte[] buffer = new byte[105];
                     DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                     // Blocks until a datagram arrives. Closing the socket from closeSocket or
                     // onDestroy ends the block with a SocketException, which sends control back
                     // to the running check without any wait.
                     datagramSocket.receive(packet);
                     final Bundle bundle = new Bundle();
                     bundle.putByteArray("bytes", buffer);
                     final Message message = new Message();
                     message.setData(bundle);
                     packetHandler.sendMessage(message);
                  }
                  else {
                     LOG.warn("Didn't get any datagram socket. Trying again soon...");
                     try {
                        Thread.sleep(5000);
                     }
                     catch (InterruptedException e) {
                        // Do nothing
                     }
                  }
               }
               catch (SocketException e) {
                  // Try again right away
               }
               catch (IOException e) {
                  LOG.warn("Got IOException while receiving packages...");
                  try {
                     Thread.sleep(5000);
                  }
                  catch (InterruptedException ie) {
                     // Do nothing
                  }
               }
            }

            // Runs only after running turns false. The decoder thread and ack thread are stopped
            // here rather than in onDestroy, so they outlive the socket until this loop has ended.
            packetHandlerThread.quit();
            ackThread.shutdown();
            ackThread = null;
         }
      };

      // One step above normal priority, so receiving competes well with the service's own worker
      // thread.
      backgroundThread.setPriority(Thread.NORM_PRIORITY + 1);
      backgroundThread.start();
   }

   /**
    * Runs on the IntentService worker thread, one intent at a time, so every Thread.sleep in the
    * request methods delays the intents queued behind it. A "command" extra of 1 to 4 picks a
    * built-in request; without it, an "operation_code" extra sends one raw packet. An unknown
    * command value does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      LOG.verbose("onHandleIntent(intent:" + intent + ")");
      if (intent == null) {
         return;
      }
      // -1 is the default returned when the "command" extra is missing, which leads to the
      // raw-command branch.
      final int command = intent.getIntExtra("command", -1);
      if (command != -1) {
         switch (command) {
            case 1: // Quick search
               quickSearch();
               break;
            case 2: // Fetch component status
               int subnetId = intent.getIntExtra("subnet_id", -1);
               int deviceId = intent.getIntExtra("device_id", -1);
               int deviceType = intent.getIntExtra("device_type", -1);
               // Builds a component only to learn its kind; no remark is needed. Extras that are
               // missing reach the builders as -1 and are cast to byte 0xFF.
               HdlComponent component = createComponent(subnetId, deviceId, deviceType, null);
               // The instanceof checks run in order and only the first match acts, so a type
               // matching several branches gets the first one's requests. A DlpComponent that is
               // also a ConfigurableSubComponent additionally gets its button colours requested.
               if (component instanceof DlpComponent) {
                  requestDlpStatus(subnetId, deviceId);
                  if (component instanceof ConfigurableSubComponent) {
                     requestButtonColours(subnetId, deviceId);
                  }
               }
               else if (component instanceof MultifunctionTouchPanel) {
                  requestTouchPanelStatus(subnetId, deviceId, ((MultifunctionTouchPanel) component).getKeyCount());
               }
               else if (component instanceof BlindComponent) {
                  requestButtonPanelStatus(subnetId, deviceId, ((BlindComponent) component).getButtonCount());
               }
               else if (component instanceof SensorComponent2) {
                  requestSensorStatus(subnetId, deviceId);
               }
               else if (component instanceof RelayComponent || component instanceof HeatingComponent) {
                  requestStatus(subnetId, deviceId);
               }
               else if (component instanceof CurtainComponent) {
                  requestCurtainStatus(subnetId, deviceId, ((CurtainComponent) component).getChannelCount());
               }
               else if (component instanceof LogicComponent || component instanceof SensorComponent) {
                  requestIpModuleStatus(subnetId, deviceId);
               }
               else if (component instanceof FloorHeatingComponent) {
                  requestFloorHeatingModuleStatus(subnetId, deviceId, ((FloorHeatingComponent) component).getChannelCount());
               }
               else if (component instanceof RelayComponent2) {
                  requestDimmerOrRelayStatus(subnetId, deviceId, ((RelayComponent2) component).getChannelCount());
               }
               else if (component instanceof LogicComponent2) {
                  requestLogicModuleStatus(subnetId, deviceId);
               }
               else if (component instanceof TemperatureSensorComponent) {
                  requestTemperatureSensorStatus(subnetId, deviceId);
               }
               else if (component instanceof MediaComponent) {
                  requestSmsModuleStatus(subnetId, deviceId);
               }
               break;
            case 3: // Fetch images
               // Image fetches go through the ack queue in requestImages rather than straight to
               // sendPacket.
               requestImages(intent.getIntExtra("subnet_id", -1),
                             intent.getIntExtra("device_id", -1),
                             intent.getIntExtra("device_type", -1),
                             intent.getIntExtra("page", -1),
                             intent.getIntExtra("column", -1),
                             intent.getIntExtra("row", -1));
               break;
            case 4: // Fetch SMS messages
               // Normally reached through requestMessages after the module has reported how many
               // messages it holds.
               requestSmsMessages(intent.getIntExtra("subnet_id", -1),
                                  intent.getIntExtra("device_id", -1),
                                  intent.getIntExtra("device_type", -1),
                                  intent.getIntExtra("num_of_messages", 0));
               break;
         }
      }
      else {
         // Raw command given by its operation code
         final int operationCode = intent.getIntExtra("operation_code", -1);
         // Raw packet: 16-bit operation code, target subnet and device, and an optional payload
         // copied from byte 25 onward.
         if (operationCode != -1) {
            final int sleepAfter = intent.getIntExtra("sleep_after", 0);
            int subnetId = intent.getIntExtra("subnet_id", -1);
            int deviceId = intent.getIntExtra("device_id", -1);
            byte[] payload = intent.getByteArrayExtra("content_bytes");
            byte[] bytes = buildPacket(getLocalAddress());
            // The operation code goes high byte first, e.g. 0xE3D8 gives bytes 21 = 0xE3 and 22 =
            // 0xD8.
            bytes[21] = (byte) (operationCode >> 8);
            bytes[22] = (byte) operationCode;
            bytes[23] = (byte) subnetId;
            bytes[24] = (byte) deviceId;
            if (payload != null) {
               // The length byte counts the 11 fixed bytes from offset 16 plus the payload, e.g. a
               // 3-byte payload gives 14. The payload plus two CRC bytes must fit in the 92-byte
               // buffer, which allows at most 65 payload bytes.
               bytes[16] = (byte) (payload.length + 11);
               System.arraycopy(payload, 0, bytes, 25, payload.length);
            }

            // Must come after the length byte is set, because addChecksum reads bytes[16] to find
            // how far to hash and where to write the CRC.
            addChecksum(bytes);

            sendPacket(bytes);

            // Optional pause in milliseconds that holds back the next queued intent, so that
            // command sequences can be paced.
            if (sleepAfter > 0) {
               try {
                  Thread.sleep(sleepAfter);
               }
               catch (InterruptedException e) {
                  // Do nothing
               }
            }
         }
      }
   }

   @Override
   public void onDestroy() {
      LOG.verbose("onDestroy()");

      // running goes false before the socket is closed, so the receive loop cannot rebind through
      // getSocket. The close also unblocks its pending receive.
      running = false;
      closeSocket();
      unregisterReceiver(networkReceiver);
      networkReceiver = null;
      app = null;

      super.onDestroy();
   }

   @Override
   public void onRebind(Intent intent) {
      LOG.verbose("onRebind()");
   }

   /**
    * See rebindAllowed.
    */
   @Override
   public boolean onUnbind(Intent intent) {
      LOG.verbose("onUnbind()");
      return rebindAllowed;
   }

   /**
    * Reads the sender fields at bytes 17-20. The 20-byte remark at 25 is decoded only when
    * withRemark is set; otherwise the remark is null.
    */
   public static HdlComponent createComponentFromPacket(byte[] bytes, boolean withRemark, String encoding) {
      // The device type is big-endian, e.g. byte 19 = 0x00 and byte 20 = 0xA5 give 165.
      int deviceType = bytes[20] & 0xFF | (bytes[19] & 0xFF) << 8;
      return createComponent(bytes[17] & 0xFF, bytes[18] & 0xFF, deviceType,
                             withRemark ? decodeString(bytes, 25, 20, encoding) : null);
   }

   /**
    * Types 65533 (0xFFFD) and 65534 (0xFFFE) become software senders. 0xFFFD is the sender type
    * buildPacket writes into this app's own packets. Any other type is left to ComponentFactory.
    */
   public static HdlComponent createComponent(int subnetId, int deviceId, int deviceType, String remark) {
      switch (deviceType) {
         case 65533:
            return new SoftwareComponent(subnetId, deviceId, deviceType, remark, "This app");
         case 65534:
            return new SoftwareComponent(subnetId, deviceId, deviceType, remark, "HDL-BUS Pro Setup Tool");
         default:
            return ComponentFactory.createComponent(subnetId, deviceId, deviceType, remark);
      }
   }

   // Returns null when the text consists only of 0x00 or 0xFF bytes; padding at either end is cut
   protected static String decodeString(byte[] bytes, int offset, int length, String encoding) {
      int emptyCount = 0;
      // Counts only leading bytes that are 0x00 or 0xFF and stops at the first other byte. So a
      // field with real text and padding after it still decodes.
      for (int i = offset; i < length + offset && ((bytes[i] & 0xFF) == 0 || (bytes[i] & 0xFF) == 255); i++) {
         emptyCount++;
      }
      // Example: a 20-byte remark of all 0xFF gives emptyCount 20 and returns null; if any one
      // byte is text, the whole field is decoded.
      if (emptyCount == length) {
         return null;
      }
      try {
         String charsetName = encoding == null ? "ISO-8859-1" : encoding;
         // The whole field is decoded, padding included. trim then drops characters at or below a
         // space from both ends.
         return new String(bytes, offset, length, charsetName).trim();
      }
      catch (UnsupportedEncodingException e) {
         // Falls back to the platform default charset when the named charset is not supported.
         return new String(bytes, offset, length);
      }
   }

   // Limits a length read from a packet to the bytes available from the given offset
   private static int payloadLength(byte[] bytes, int offset, int length) {
      // Example: a 105-byte buffer with offset 25 and a stated length of 90 gives min(90, 80) =
      // 80; a negative stated length gives 0. This keeps copies inside the buffer whatever the
      // length byte claims.
      return Math.max(0, Math.min(length, bytes.length - offset));
   }

   /**
    * Checks the 12-byte header at offsets 4-15 and ignores the IP in bytes 0-3. Arrays shorter
    * than 23 bytes, and null, are rejected.
    */
   public static boolean isHdlPacket(byte[] bytes) {
      if (bytes != null && bytes.length >= 23) {
         // "HDLMIRACLE" followed by 0xAA 0xAA
         byte[] header = {72, 68, 76, 77, 73, 82, 65, 67, 76, 69, -86, -86};
         for (int i = 0; i < 12; i++) {
            if (bytes[i + 4] != header[i]) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Returns a 92-byte packet. It holds the local IPv4 in bytes 0-3, the header in 4-15, the
    * length byte 16, and this app as sender in 17-20. Callers then fill the operation code in
    * 21-22, the target subnet and device in 23-24, any payload from 25, and finally the CRC
    * through addChecksum.
    */
   protected byte[] buildPacket(InetAddress address) {
      byte[] bytes = new byte[92];
      try {
         byte[] quads = address.getAddress();
         bytes[0] = quads[0];
         bytes[1] = quads[1];
         bytes[2] = quads[2];
         bytes[3] = quads[3];
      }
      catch (NullPointerException e) {
         LOG.error("Got NullPointerException while trying to get local IP address. Still trying to send package.", e);
      }
      bytes[4] = 72;
      bytes[5] = 68;
      bytes[6] = 76;
      bytes[7] = 77;
      bytes[8] = 73;
      bytes[9] = 82;
      bytes[10] = 65;
      bytes[11] = 67;
      bytes[12] = 76;
      bytes[13] = 69;
      bytes[14] = -86;
      bytes[15] = -86;
      // 11 means no payload: bytes 16 to 24 plus the two CRC bytes at 25-26.
      bytes[16] = 11;
      // Sender: subnet 11, device 253, device type 0xFFFD
      bytes[17] = 11;
      bytes[18] = -3;
      bytes[19] = -1;
      bytes[20] = -3;
      return bytes;
   }

   // CRC-16 (polynomial 0x1021) over the packet from byte 16, stored in the two bytes after it
   protected void addChecksum(byte[] bytes) {
      // Hashes bytes[16] - 2 bytes starting at offset 16 and writes the CRC right after them.
      // Example: a length byte of 11 hashes bytes 16-24 and stores the CRC in bytes 25 (high) and
      // 26 (low). The CRC starts at 0 with no final XOR.
      int length = bytes[16] - 2;
      int end = length + 16;
      int crc = 0;
      for (int index = 16; index < end; index++) {
         byte value = bytes[index];
         for (int bit = 0; bit < 8; bit++) {
            // Each byte is fed most-significant bit first. The feedback is the XOR of the data bit
            // with the CRC's top bit, taken before the shift.
            int dataBit = (value >> 7 - bit & 1) == 1 ? 1 : 0;
            int crcBit = (crc >> 15 & 1) == 1 ? 1 : 0;
            crc <<= 1;
            if ((dataBit ^ crcBit) != 0) {
               crc ^= 0x1021;
            }
         }
      }
      int checksum = 0xFFFF & crc;
      // The high byte goes first, at end, and the low byte follows at end + 1.
      bytes[end + 1] = (byte) checksum;
      bytes[end] = (byte) (checksum >>> 8);
   }

   /**
    * Drops the cached addresses along with the socket, so recovery after a failure also picks up a
    * changed network. A receive blocked on the socket fails once it is closed.
    */
   protected void closeSocket() {
      broadcastAddress = null;
      localAddress = null;

      if (socket != null) {
         if (!socket.isClosed()) {
            socket.close();
         }
         socket = null;
      }
   }

   /**
    * Synchronized so the receive thread and senders cannot bind port 6000 twice. Once running is
    * false it returns whatever socket is left, or null if there is none.
    */
   public synchronized DatagramSocket getSocket() throws SocketException {
      if (socket == null && running) {
         socket = new DatagramSocket(6000);
         socket.setBroadcast(true);
      }
      return socket;
   }

   /**
    * First asks the OS which local address a TCP connection would use; if that fails, it takes the
    * Wi-Fi IP from WifiManager. The result stays cached until it is cleared, and it may still be
    * null.
    */
   public InetAddress getLocalAddress() {
      if (localAddress == null) {
         Socket s = null;
         try {
            // Connect to a public host (setting hdl.probe.host) to find out which local IP address we're using.
            s = new Socket(System.getProperty("hdl.probe.host", "google.com"), 80);
            localAddress = s.getLocalAddress();
            LOG.debug("Got local IP address [" + localAddress + "] from socket.");
         }
         catch (IOException e) {
            LOG.warn("Got IOException while trying to find broadcast address from socket. Trying Wi-Fi manager.");
         }
         finally {
            // Closed in finally so a probe that connects but fails later does not leak the socket.
            if (s != null && s.isConnected()) {
               try {
                  s.close();
               }
               catch (IOException e) {
                  // Do nothing
               }
            }
         }

         // Used when the probe failed. An IP of 0 means Wi-Fi has no address, and then the result
         // stays null.
         if (localAddress == null) {
            WifiInfo wifiInfo = NetworkUtils.getWifiInfo(getApplicationContext());
            if (wifiInfo != null) {
               int ip = wifiInfo.getIpAddress();
               if (ip != 0) {
                  byte[] quads = new byte[4];
                  quads[0] = (byte) (ip & 0xFF);
                  quads[1] = (byte) ((ip >> 8) & 0xFF);
                  quads[2] = (byte) ((ip >> 16) & 0xFF);
                  quads[3] = (byte) ((ip >> 24) & 0xFF);

                  try {
                     localAddress = InetAddress.getByAddress(quads);
                     LOG.debug("Got local IP address [" + localAddress + "] from Wi-Fi manager.");
                  }
                  catch (UnknownHostException e) {
                     LOG.warn("Got UnknownHostException while trying to get local Wi-Fi IP address.", e);
                  }
               }
            }
         }
      }

      return localAddress;
   }

   /**
    * Works out a directed broadcast address from the local IP and netmask, caching it. If no IP is
    * found it uses a fixed multicast address instead. It returns null only if an InetAddress
    * cannot be made.
    */
   public InetAddress getBroadcastAddress() {
      if (broadcastAddress != null) {
         return broadcastAddress;
      }

      Socket s = null;
      int ipAddress = 0;

      try {
         // Connect to a public host (setting hdl.probe.host) to find out which local IP address we're using.
         s = new Socket(System.getProperty("hdl.probe.host", "google.com"), 80);
         InetAddress localAddress = s.getLocalAddress();
         LOG.debug("Got local IP address [" + localAddress + "] from socket when trying to find broadcast address.");
         byte[] quads = localAddress.getAddress();
         // Packs the probe's address low octet first, in the same order that DhcpInfo uses, so
         // both sources feed the mask arithmetic below alike.
         ipAddress = ((quads[3] & 0xff) << 24) +
                     ((quads[2] & 0xff) << 16) +
                     ((quads[1] & 0xff) << 8) +
                     ((quads[0] & 0xff) << 0);
      }
      catch (IOException e) {
         LOG.warn("Got IOException while trying to find broadcast address from socket. Trying Wi-Fi manager.");
      }
      finally {
         if (s != null && s.isConnected()) {
            try {
               s.close();
            }
            catch (IOException e) {
               // Do nothing
            }
         }
      }

      int deviceMask = 0;
      // The netmask is known only on this path. An address from the probe always keeps deviceMask
      // at 0, which is replaced by the default below.
      if (ipAddress == 0) {
         WifiManager wifiManager = NetworkUtils.getWifiManager(getApplicationContext());
         if (wifiManager != null) {
            DhcpInfo d = wifiManager.getDhcpInfo();
            if (d != null) {
               deviceMask = d.netmask;
               ipAddress = d.ipAddress;
               LOG.debug("Got local IP address [" + ipAddress + "] from Wi-Fi manager when trying to find " +
                         "broadcast address.");
            }
         }
      }

      // If we still get nothing, well, just use multicast.
      if (ipAddress == 0) {
         try {
            // This address is cached like a broadcast address, so every later send goes there
            // until the cache is cleared.
            broadcastAddress = InetAddress.getByName("239.255.255.250");
            return broadcastAddress;
         }
         catch (UnknownHostException e) {
            LOG.warn("Got UnknownHostException while trying to resolve multicast address. Giving up finding broadcast " +
                     "address.");
            return null;
         }
      }

      // With octets stored low byte first, 0xffffff keeps the first three octets, acting as a /24
      // mask.
      if (deviceMask == 0) {
         deviceMask = 0xffffff;
      }

      long longBroadcast = (ipAddress & deviceMask) | ~deviceMask;

      byte[] quads = new byte[4];
      // Unpacks low byte first again, so quads[0] is the first octet.
      for (int k = 0; k < 4; k++) {
         quads[k] = (byte) ((longBroadcast >> k * 8) & 0xFF);
      }
      try {
         broadcastAddress = InetAddress.getByAddress(quads);
         LOG.debug("Using [" + broadcastAddress + "] as broadcast address.");
         return broadcastAddress;
      }
      catch (UnknownHostException e) {
         LOG.warn("Got UnknownHostException while trying to get broadcast address.", e);
      }

      // If we got here, we haven't found neither a broadcast nor multicast address...
      return null;
   }

   /**
    * Queues image requests (operation 0x194C, two payload bytes) through the ack thread under the
    * key subnet-device-page-column-row, so that cancelImageRequests can drop them. Replies come
    * back as 0x194D and reach notifyImageFrame.
    */
   public void requestImages(int subnetId, int deviceId, int deviceType, int pageNo, int column, int row) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[16] = 13;
      bytes[21] = 0x19;
      bytes[22] = 0x4C;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      final int imagePairsCount;
      // These four device types have 12 images per button; all others have 8. PacketHandler's
      // 0x194D branch uses the same list to split the returned index.
      final boolean twelvePatterns =
            (deviceType == 165 ||
             deviceType == 168 ||
             deviceType == 172 ||
             deviceType == 175);
      if (twelvePatterns) {
         imagePairsCount = 12;
      }
      else {
         imagePairsCount = 8;
      }

      final String componentKey = subnetId + "-" + deviceId + "-" + pageNo + "-" + column + "-" + row;

      // Each page is requested twice: status pageNo + 4, which the decoder reports as "on", then
      // pageNo, reported as "off". The decoder recovers the page as status % 4.
      int[] imageStatusesForPage = new int[]{
            pageNo + 4,
            pageNo + 0
      };

      for (int index = 0; index < 2; index++) {
         int statusForImage = imageStatusesForPage[index];

         // For each image status, do:
         for (int i = 0; i < imagePairsCount; i++) {
            // Button number as used by the image listeners, e.g. column 1 and row 2 give button 5.
            int buttonNo = (row * 2) + column;

            LOG.debug("+imageNo:" + buttonNo + ",column:" + column + ",row:" + row);

            bytes[25] = (byte) statusForImage;
            // The image index runs through buttonNo * imagePairsCount + i. Example: 8 images,
            // column 1 and row 0 give indices 8-15, so 16 packets in all for the two statuses.
            bytes[26] = (byte) ((buttonNo) * imagePairsCount + i);

            addChecksum(bytes);

            // Queue a copy, since "bytes" is changed again in the next iteration
            byte[] b = new byte[bytes.length];
            System.arraycopy(bytes, 0, b, 0, bytes.length);
            // Each enqueued copy carries its own CRC, computed over the two payload bytes just
            // set.
            ackThread.enqueue(b, AckThread.defaultVerifier, componentKey);
         }
      }
   }

   /**
    * Sends three requests to the same module, 0xF037, 0x3007 and 0x3009, each with no payload.
    * Replies to the first two are decoded under 0xF038 and 0x3008.
    */
   public void requestIpModuleStatus(int subnetId, int deviceId) {
      LOG.debug("doGetUpdatedStatusAboutIpModule()");

      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xF0;
      bytes[22] = 0x37;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      // The same buffer is reused: only the operation code changes and the CRC is recomputed over
      // it.
      bytes[21] = 0x30;
      bytes[22] = 0x07;
      addChecksum(bytes);

      sendPacket(bytes);

      bytes[21] = 0x30;
      bytes[22] = 0x09;
      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Single request, 0xDA00, whose reply is decoded under 0xDA01 as the "date_time" status.
    */
   public void requestLogicModuleStatus(int subnetId, int deviceId) {
      LOG.debug("doGetUpdatedStatusAboutLogicModule()");

      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xDA;
      bytes[22] = 0x00;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Requests channels 1 to 4 with operation 0x1C00, one payload byte each; replies are decoded
    * under 0x1C01.
    */
   public void requestTemperatureSensorStatus(int subnetId, int deviceId) {
      LOG.debug("doGetUpdatedStatusAboutTemperatureSensor()");

      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0x1C;
      bytes[22] = 0x00;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      // 12 means one payload byte, so the CRC moves to bytes 26-27.
      bytes[16] = (byte) 12;

      for (int i = 1; i <= 4; i++) {
         bytes[25] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);
      }
   }

   /**
    * Sends six requests back to back: 0xC102 (signal strength), 0xC04E, 0xC072, 0xC090 (strings
    * decoded under the next code), 0xF037, and finally 0xC100.
    */
   public void requestSmsModuleStatus(int subnetId, int deviceId) {
      LOG.debug("doGetUpdatedStatusAboutSmsModule()");

      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xc1;
      bytes[22] = (byte) 0x02;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      // A fresh buffer is built for each request, so no payload or length from the previous one
      // carries over.
      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xc0;
      bytes[22] = (byte) 0x4e;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xc0;
      bytes[22] = (byte) 0x72;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xc0;
      bytes[22] = (byte) 0x90;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xf0;
      bytes[22] = 0x37;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      // The 0xC100 reply, 0xC101, with message number 0 carries the message count, and
      // PacketHandler passes that count to requestMessages.
      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xc1;
      bytes[22] = 0x00;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) -1;
      bytes[25] = (byte) 0;
      bytes[26] = (byte) 3;
      bytes[27] = (byte) 0;

      sendPacket(bytes);
   }

   /**
    * Requests messages from number messageCount down to 1, one 0xC100 packet every 150 ms,
    * changing only byte 27. A count of 0 or less sends nothing.
    */
   protected void requestSmsMessages(int subnetId, int deviceId, int deviceType, int messageCount) {
      final byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xC1;
      bytes[22] = (byte) 0x00;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) -1;
      bytes[25] = (byte) 0;
      bytes[26] = (byte) 3;

      // Example: a count of 3 sends bytes[27] = 3, then 2, then 1, taking about 450 ms on the
      // worker thread.
      while (messageCount > 0) {
         bytes[27] = (byte) messageCount;

         sendPacket(bytes);
         try {
            Thread.sleep(150);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
         messageCount--;
      }
   }

   /**
    * Compares bytes 21-22 with a 16-bit operation code; the array must hold at least 23 bytes.
    */
   public static boolean isCommand(final byte[] bytes, int command) {
      return matchesCommandCodes(bytes[21], bytes[22], command);
   }

   protected static boolean matchesCommandCodes(byte byte1, byte byte2, int compareToValue) {
      // Example: bytes 0xE3 and 0xE5 give (0xE3 << 8) | 0xE5 = 0xE3E5. Masking stops sign
      // extension from corrupting the high byte.
      return ((byte1 & 0xFF) << 8 | byte2 & 0xFF) == compareToValue;
   }

   /**
    * Two passes over channels 1 to channelCount with 150 ms gaps: 0x1C5E per channel, answered by
    * 0x1C5F, then 0x1D02 per channel, whose 0x1D03 reply carries the channel remark.
    */
   public void requestFloorHeatingModuleStatus(int subnetId, int deviceId, int channelCount) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0x1C;
      bytes[22] = (byte) 0x5E;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) 12;

      for (int i = 1; i <= channelCount; i++) {
         bytes[25] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);
         try {
            Thread.sleep(150);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }

      // A new buffer gives the second pass a clean packet and a new operation code.
      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0x1D;
      bytes[22] = (byte) 0x02;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) 12;

      for (int i = 1; i <= channelCount; i++) {
         bytes[25] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);

         try {
            Thread.sleep(150);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }
   }

   /**
    * Asks a touch panel for its key modes (0xE008), then for each key 1 to keyCount sends 0xE3DA
    * with subtype 0x11 and then 0xE14C, and ends with 0x1948. The sends are spaced 120 ms apart.
    */
   public void requestTouchPanelStatus(int subnetId, int deviceId, int keyCount) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xE0;
      bytes[22] = 0x08;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      try {
         Thread.sleep(120);
      }
      catch (InterruptedException e) {
         // Do nothing
      }

      bytes = buildPacket(getLocalAddress());
      // 13 means two payload bytes: the fixed 0x11 at 25 and the key number at 26; replies are
      // decoded under 0xE3DB.
      bytes[16] = 13;
      bytes[21] = (byte) 0xE3;
      bytes[22] = (byte) 0xDA;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 0x11;

      for (int i = 1; i <= keyCount; i++) {
         bytes[26] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);

         try {
            Thread.sleep(120);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }

      // One payload byte, the key number; replies come back as 0xE14D with two colours per key.
      bytes = buildPacket(getLocalAddress());
      bytes[16] = 12;
      bytes[21] = (byte) 0xE1;
      bytes[22] = (byte) 0x4C;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      for (int i = 1; i <= keyCount; i++) {
         bytes[25] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);
         try {
            Thread.sleep(120);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }

      // Payload byte 1; replies to this are decoded under 0x1949 as a float temperature.
      bytes = buildPacket(getLocalAddress());
      bytes[16] = 12;
      bytes[21] = 0x19;
      bytes[22] = 0x48;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 1;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Single request, 0x1645, answered by 0x1646 and decoded as "sensor_status".
    */
   public void requestSensorStatus(int subnetId, int deviceId) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = 0x16;
      bytes[22] = 0x45;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Single request, 0x1604; its 0x1605 reply is decoded as "sensor_status" with the light-change
    * flag at byte 32.
    */
   public void requestStatus(int subnetId, int deviceId) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = 0x16;
      bytes[22] = 0x04;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * The same sequence as requestTouchPanelStatus, without the 0xE14C colour pass.
    */
   public void requestButtonPanelStatus(int subnetId, int deviceId, int buttonCount) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xE0;
      bytes[22] = 0x08;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      try {
         Thread.sleep(120);
      }
      catch (InterruptedException e) {
         // Do nothing
      }

      bytes = buildPacket(getLocalAddress());
      bytes[16] = 13;
      bytes[21] = (byte) 0xE3;
      bytes[22] = (byte) 0xDA;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 0x11;

      for (int i = 1; i <= buttonCount; i++) {
         bytes[26] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);

         try {
            Thread.sleep(120);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }

      bytes = buildPacket(getLocalAddress());
      bytes[16] = 12;
      bytes[21] = 0x19;
      bytes[22] = 0x48;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 1;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Requests colour groups 1 to 7 with operation 0x198C, 100 ms apart; replies are decoded under
    * 0x198D.
    */
   public void requestButtonColours(int subnetId, int deviceId) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[16] = 12;
      bytes[21] = 0x19;
      bytes[22] = (byte) 0x8C;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      for (int i = 1; i <= 7; i++) {
         bytes[25] = (byte) i;

         addChecksum(bytes);

         sendPacket(bytes);

         try {
            Thread.sleep(100);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }
   }

   /**
    * Requests 2 * channelCount indices with operation 0xF00E, e.g. 2 channels give indices 1-4.
    * Replies come back as 0xF00F and are reported as channel remarks.
    */
   public void requestCurtainStatus(int subnetId, int deviceId, int channelCount) {
      LOG.info(" ");

      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xF0;
      bytes[22] = 0x0E;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) 12;

      for (int i = 0; i < channelCount * 2; i++) {
         bytes[25] = (byte) (i + 1);

         addChecksum(bytes);

         // Here the pause comes before each send, so the first packet also waits 150 ms.
         try {
            Thread.sleep(150);
         }
         catch (InterruptedException e) {
            // Do nothing
         }

         sendPacket(bytes);
      }
   }

   /**
    * Sends 0x0033 for the channel levels (reply 0x0034) and then 0xF00E per channel for the
    * remarks, the first spaced 150 ms apart.
    */
   public void requestDimmerOrRelayStatus(int subnetId, int deviceId, int channelCount) {
      LOG.debug("doGetUpdatedStatusAboutDimmerOrRelay()");
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = 0;
      bytes[22] = 0x33;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      // The buffer from the first request is reused. Setting the length to 12 moves the CRC one
      // byte later, past the channel byte.
      bytes[21] = (byte) 0xf0;
      bytes[22] = 0x0e;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[16] = (byte) 12;

      for (int i = 0; i < channelCount; i++) {
         bytes[25] = (byte) (i + 1);

         addChecksum(bytes);

         try {
            Thread.sleep(150);
         }
         catch (InterruptedException e) {
            // Do nothing
         }

         sendPacket(bytes);
      }
   }

   /**
    * Routes the fetch through an intent (command 4), so the paced loop in requestSmsMessages runs
    * on the service worker thread rather than the packet decoder thread.
    */
   protected void requestMessages(HdlComponent component, int messageCount) {
      Intent intent = new Intent(getApplicationContext(), HdlService.class);
      intent.putExtra("command", 4);
      intent.putExtra("subnet_id", component.getSubnet());
      intent.putExtra("device_id", component.getDeviceId());
      intent.putExtra("device_type", component.getDeviceType());
      intent.putExtra("num_of_messages", messageCount);
      startService(intent);
   }

   /**
    * Runs a fixed sequence for a DLP panel: 0xE008, 0xE12C (page status), 0x1948, 0x196A (key
    * merge), 0xE3DA for keys 1 to 32, then 0x1944. Pauses come after the first request and between
    * key requests.
    */
   public void requestDlpStatus(int subnetId, int deviceId) {
      byte[] bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xE0;
      bytes[22] = 0x08;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      try {
         Thread.sleep(120);
      }
      catch (InterruptedException e) {
         // Do nothing
      }

      bytes = buildPacket(getLocalAddress());
      bytes[21] = (byte) 0xE1;
      bytes[22] = (byte) 0x2C;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[16] = 12;
      bytes[21] = 0x19;
      bytes[22] = 0x48;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 1;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[21] = 0x19;
      bytes[22] = 0x6A;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);

      bytes = buildPacket(getLocalAddress());
      bytes[16] = 13;
      bytes[21] = (byte) 0xE3;
      bytes[22] = (byte) 0xDA;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;
      bytes[25] = 0x11;

      // 32 key requests 80 ms apart take about 2.6 seconds on the worker thread.
      for (int i = 1; i <= 32; i++) {
         bytes[26] = (byte) i;

         bytes[23] = (byte) subnetId;
         bytes[24] = (byte) deviceId;

         addChecksum(bytes);

         sendPacket(bytes);

         try {
            Thread.sleep(80);
         }
         catch (InterruptedException e) {
            // Do nothing
         }
      }

      // No reply code for this request is decoded in PacketHandler.
      bytes = buildPacket(getLocalAddress());
      bytes[21] = 0x19;
      bytes[22] = 0x44;
      bytes[23] = (byte) subnetId;
      bytes[24] = (byte) deviceId;

      addChecksum(bytes);

      sendPacket(bytes);
   }

   /**
    * Broadcasts operation 0x000E with no payload when a local IP is known. Each 0x000F reply
    * becomes a found and saved component in PacketHandler.
    */
   public void quickSearch() {
      if (getLocalAddress() != null) {
         byte[] bytes = buildPacket(getLocalAddress());
         bytes[16] = 11;
         bytes[21] = 0;
         bytes[22] = 0x0e;
         // Both target bytes are 0xFF instead of a specific subnet and device.
         bytes[23] = (byte) -1;
         bytes[24] = (byte) -1;

         addChecksum(bytes);

         sendPacket(bytes);
      }
      else {
         LOG.verbose("Couldn't get any local IP address. Unable to do a quick search for components.");
      }
   }

   /**
    * Sends to the current broadcast address on port 6000. Every failure closes the socket and
    * clears the cached addresses, so the next send or receive re-resolves and rebinds; the
    * listeners then get onError.
    */
   public void sendPacket(byte[] bytes) {
      try {
         // The broadcast address can be null. getSocket returns null once running is false, and
         // then send throws the NullPointerException handled below.
         DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, getBroadcastAddress(), 6000);
         getSocket().send(datagramPacket);
      }
      catch (SocketTimeoutException e) {
         // SocketTimeoutException and SocketException both extend IOException, so they are caught
         // before the IOException clause.
         LOG.error("Got SocketTimeoutException while trying to send broadcast message. Notifying listener.", e);
         closeSocket();
         notifyError(e);
      }
      catch (SocketException e) {
         LOG.error("Got SocketException while trying to send broadcast message. Notifying listener.", e);
         closeSocket();
         notifyError(e);
      }
      catch (IOException e) {
         LOG.error("Got IOException while trying to send broadcast message. Notifying listener.", e);
         closeSocket();
         notifyError(e);
      }
      catch (NullPointerException e) {
         LOG.error("Got NullPointerException while trying to send broadcast message. Notifying listener.", e);
         closeSocket();
         notifyError(e);
      }
   }

   /**
    * Gives each callback the failure on the thread that called sendPacket.
    */
   protected void notifyError(Exception e) {
      for (CommandCallback listener : listeners) {
         if (listener != null) {
            listener.onError(e);
         }
         else {
            listeners.remove(listener);
         }
      }
   }

   /**
    * Tells the callbacks about a component that answered a search. A
    * ConcurrentModificationException, raised if the list changes during iteration, ends the loop
    * early and is reported. Unknown device types are then reported as well.
    */
   protected void notifyComponentFound(HdlComponent component) {
      try {
         for (CommandCallback listener : listeners) {
            if (listener != null) {
               listener.onComplete(component);
            }
            else {
               listeners.remove(listener);
            }
         }
      }
      catch (ConcurrentModificationException e) {
         LOG.error("Got ConcurrentModificationException while trying to get next component listener. " +
                   "Unable to say that component was found.", e);
         CrashReporter.report(e);
      }

      if (component instanceof UnknownComponent) {
         reportUnknownComponent((UnknownComponent) component);
      }
   }

   /**
    * A failure while building or reporting the exception is logged and reported instead, so the
    * decoder thread keeps running.
    */
   private void reportUnknownComponent(UnknownComponent component) {
      try {
         CrashReporter.report(new UnknownComponentException(component));
      }
      catch (Exception e) {
         LOG.warn(e);
         CrashReporter.report(e);
      }
   }

   /**
    * Looks up one listener by the component's ComponentKeys key, not by the status key. A
    * component with no listener has its key removed.
    */
   protected void notifyComponentStatus(HdlComponent component, String key, Object value) {
      final String componentKey = ComponentKeys.getKey(component, false, getApplicationContext());
      ValueListener listener = componentStatusListeners.get(componentKey);
      if (listener != null) {
         listener.onValueChanged(component, key, value);
      }
      else {
         componentStatusListeners.remove(componentKey);
      }
   }

   /**
    * Delivers one image frame to the listener registered for this component, page and button,
    * using the same key layout as addImageListener.
    */
   protected void notifyImageFrame(HdlComponent component, int page, int button, int frame, String state,
                                   byte[] pixels) {
      final String componentKey = ComponentKeys.getKey(component, false, getApplicationContext());
      ResponseListener listener = imageListeners.get(componentKey + '-' + page + '-' + button);
      if (listener != null) {
         listener.onResponse(component, page, button, frame, state, pixels);
      }
      else {
         imageListeners.remove(componentKey);
      }
   }

   protected void setPacketListener(BytesListener listener) {
      packetListener = listener;
   }

   /**
    * Inserts one row per found component through the content resolver, including the current
    * network name. The same component found again is inserted again.
    */
   protected void saveComponent(HdlComponent component) {
      ContentValues values = new ContentValues();
      values.put("subnet_id", component.getSubnet());
      values.put("device_id", component.getDeviceId());
      values.put("device_type", component.getDeviceType());
      values.put("device_group", component.getDeviceGroup());
      values.put("remark", component.getRemark());
      values.put("wifi_name", wifiName);
      values.put("sort_order", component.getDefaultSortOrder());
      getContentResolver().insert(HdlContract.ComponentsTable.componentsUri, values);
   }

   /**
    * Builds the same key that requestImages used for its queue, from raw ids rather than
    * ComponentKeys, and removes those queued requests.
    */
   public void cancelImageRequests(int subnetId, int deviceId, int pageNo, int column, int row) {
      final String ackKey = subnetId + "-" + deviceId + "-" + pageNo + "-" + column + "-" + row;
      // Copied to a local because the receive thread sets ackThread to null when it stops.
      final AckThread thread = ackThread;
      if (thread != null) {
         thread.removeQueue(ackKey);
      }
   }

   /**
    * Sends operation 0xE3D8 on a new thread so the caller does not block on address lookup or
    * network I/O.
    */
   public void toggleButton(final HdlComponent component, final boolean on, final int key) {
      new Thread() {
         @Override
         public void run() {
            LOG.verbose("toggleButton2()");

            byte[] bytes = buildPacket(getLocalAddress());
            // 14 means three payload bytes: subtype 0x12, key number, and 1 or 0 for on or off;
            // the CRC goes in bytes 28-29.
            bytes[16] = 14;
            bytes[21] = (byte) 0xe3;
            bytes[22] = (byte) 0xd8;
            bytes[23] = (byte) component.getSubnet();
            bytes[24] = (byte) component.getDeviceId();
            bytes[25] = 0x12;
            bytes[26] = (byte) key;
            bytes[27] = on ? (byte) 1 : 0;

            addChecksum(bytes);

            sendPacket(bytes);
         }
      }.start();
   }

   /**
    * The key ends in page and column + row * 2, matching the button number that PacketHandler
    * derives from the image index.
    */
   protected void addImageListener(HdlComponent component, int page, int column, int row,
                                   ResponseListener listener) {
      final String componentKey = ComponentKeys.getKey(component, false, getApplicationContext());
      imageListeners.put(componentKey + '-' + page + '-' + (column + row * 2), listener);
   }

   protected void addComponentStatusListener(HdlComponent component, ValueListener listener) {
      final String componentKey = ComponentKeys.getKey(component, false, getApplicationContext());
      componentStatusListeners.put(componentKey, listener);
   }

   /**
    * Callbacks are stored in a plain list that the decoder thread iterates, so adding or removing
    * during a notification can raise the exception that notifyComponentFound catches.
    */
   protected void addListener(CommandCallback callback) {
      listeners.add(callback);
   }

   protected void removeListener(CommandCallback callback) {
      listeners.remove(callback);
   }

   /**
    * Removes only the listener stored under this page and button.
    */
   protected void removeImageListener(HdlComponent component, int pageNo, int column, int row) {
      final String componentKey = ComponentKeys.getKey(component, false, getApplicationContext());
      imageListeners.remove(componentKey + '-' + pageNo + '-' + (column + row * 2));
   }

   /**
    * Decodes each received datagram on the packet looper thread. A valid HDL packet goes to the
    * ack thread, is turned into a sender component, and matched against the known reply codes, and
    * the decoded values go to the status or image listeners. Every valid packet then goes to
    * packetListener.
    */
   protected class PacketHandler extends Handler {
      public PacketHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         // The whole 105-byte receive buffer. The payload length is bytes[16] - 11, and fixed
         // offsets past the real end read zeros.
         final byte[] bytes = msg.getData().getByteArray("bytes");
         final String hex = NetworkUtils.toHexString(bytes);
         if (isHdlPacket(bytes)) {
            // The ack thread sees each packet first, so it can settle queued image requests before
            // listeners run.
            final AckThread thread = ackThread;
            if (thread != null) {
               thread.onBytesReceived(bytes);
            }

            // The app's default charset, kept once onDestroy has cleared app
            String encoding = "ISO-8859-1";
            final SmartHomeApplication application = app;
            if (application != null) {
               encoding = application.encoding;
            }
            // The remark field is decoded only for 0x000F search replies; other codes carry other
            // data at byte 25.
            final HdlComponent component = createComponentFromPacket(bytes, isCommand(bytes, 0x000F), encoding);
            // Search reply: tell the callbacks and then store the component.
            if (isCommand(bytes, 0x000F)) {
               notifyComponentFound(component);
               saveComponent(component);
            }
            else if (isCommand(bytes, 0xE3E5)) {
               // Only a payload of exactly 6 bytes is decoded; the sensor number and value are
               // taken from bytes 25-26.
               if (bytes[16] - 11 == 6) {
                  int sensorNumber = bytes[25] & 0xFF;
                  int sensorValue = bytes[26] & 0xFF;
                  notifyComponentStatus(component, "temperature-" + sensorNumber,
                                        new Object[]{sensorNumber, sensorValue});
               }
            }
            else if (isCommand(bytes, 0x1945)) {
               // At least 9 payload bytes, 25-33; the flags come from exact byte values, e.g. 0 at
               // byte 25 means Celsius.
               if (bytes[16] - 11 >= 9) {
                  boolean celsius = (bytes[25] & 0xFF) == 0x00;
                  int currentTemperature = bytes[26] & 0xFF;
                  boolean on = (bytes[27] & 0xFF) == 1;
                  int mode = bytes[28] & 0xFF;
                  int setpoint1 = bytes[29] & 0xFF;
                  int setpoint2 = bytes[30] & 0xFF;
                  int setpoint3 = bytes[31] & 0xFF;
                  int setpoint4 = bytes[32] & 0xFF;
                  boolean usesSecondSetpoint = (bytes[33] & 0xFF) == 0;

                  notifyComponentStatus(component, "dlp_floor_heating",
                                        new Object[]{celsius,
                                                     currentTemperature,
                                                     on,
                                                     mode,
                                                     setpoint1,
                                                     setpoint2,
                                                     setpoint3,
                                                     setpoint4,
                                                     usesSecondSetpoint});
               }
            }
            else if (isCommand(bytes, 0x198D)) {
               // Needs 55 payload bytes: the key number at 25 and eight 6-byte colour pairs at
               // 32-79.
               if (bytes[16] - 11 >= 55) {
                  int keyNumber = bytes[25] & 0xFF;
                  int[] rgb = new int[17];
                  rgb[0] = keyNumber;
                  // Pair i starts at offset 32 + 6 * (i - 1), e.g. pair 8 at 74. rgb[i] gets the
                  // first colour and rgb[i + 8] the second, both opaque ARGB.
                  for (int i = 1; i < 9; i++) {
                     int offset = ((i - 1) * 6) + 32;
                     int value1 = ((bytes[offset + 0] & 0xFF) << 16 |
                                   (bytes[offset + 1] & 0xFF) << 8 |
                                   (bytes[offset + 2] & 0xFF) << 0) |
                                  0xFF000000; // Set the alpha
                     int value2 = ((bytes[offset + 3] & 0xFF) << 16 |
                                   (bytes[offset + 4] & 0xFF) << 8 |
                                   (bytes[offset + 5] & 0xFF) << 0) |
                                  0xFF000000; // Set the alpha
                     rgb[i] = value1;
                     rgb[i + 8] = value2;
                  }
                  notifyComponentStatus(component, "colours_of_buttons-" + keyNumber, rgb);
               }
            }
            else if (isCommand(bytes, 0xC103)) {
               // The signal strength is the raw unsigned byte at 25.
               int signalStrength = bytes[25] & 0xFF;
               notifyComponentStatus(component, "signal_strength", signalStrength);
            }
            else if (isCommand(bytes, 0xC04F)) {
               String smsc;
               // The stated payload length is clamped by payloadLength, so a large or negative
               // length byte cannot run the copy past the buffer.
               int length = payloadLength(bytes, 25, bytes[16] - 11);
               try {
                  smsc = new String(bytes, 25, length, "ISO-8859-1");
               }
               catch (UnsupportedEncodingException e) {
                  smsc = new String(bytes, 25, length);
               }

               // The text is cut at the first carriage return (0x0D) when one is present.
               int endOfString = smsc.indexOf(0x0D);
               if (endOfString != -1) {
                  smsc = smsc.substring(0, endOfString);
               }
               notifyComponentStatus(component, "smsc", smsc);
            }
            else if (isCommand(bytes, 0xC073)) {
               String countryCode;
               int length = payloadLength(bytes, 25, bytes[16] - 11);
               try {
                  countryCode = new String(bytes, 25, length, "ISO-8859-1");
               }
               catch (UnsupportedEncodingException e) {
                  countryCode = new String(bytes, 25, length);
               }
               notifyComponentStatus(component, "country_code", countryCode);
            }
            else if (isCommand(bytes, 0xC091)) {
               String imei;
               int length = payloadLength(bytes, 25, bytes[16] - 11);
               try {
                  imei = new String(bytes, 25, length, "ISO-8859-1");
               }
               catch (UnsupportedEncodingException e) {
                  imei = new String(bytes, 25, length);
               }
               notifyComponentStatus(component, "imei", imei);
            }
            else if (isCommand(bytes, 0xC101)) {
               // Message number 0 is a count reply: byte 28 holds how many messages to fetch,
               // which starts requestMessages.
               int messageNumber = bytes[27] & 0xFF;
               if (messageNumber == 0x00) { // Number of messages
                  int numberOfMessages = bytes[28] & 0xFF;
                  requestMessages(component, numberOfMessages);
               }
               else {
                  // Fixed fields: a 0x55 new-message flag at 29, receiver at 32-47, a 12-digit
                  // yyMMddHHmmss date at 48-59, and the text from 64 to the end of the buffer.
                  boolean newMessage = (bytes[29] & 0xFF) == 0x55;
                  String receiver;
                  String receivingDateString;
                  String message;

                  try {
                     receiver = new String(bytes, 32, 16, "ISO-8859-1");
                     receivingDateString = new String(bytes, 48, 12, "ISO-8859-1");
                     // The text is decoded as UTF-8 up to the end of the 105-byte buffer, so it
                     // ends at byte 104 whatever the stated length.
                     message = new String(bytes, 32 * 2, bytes.length - (32 * 2), "UTF-8");
                  }
                  catch (UnsupportedEncodingException e) {
                     receiver = new String(bytes, 32, 16);
                     receivingDateString = new String(bytes, 48, 12);
                     message = new String(bytes, 32 * 2, bytes.length - (32 * 2));
                  }

                  Date receivingDate;
                  try {
                     // A date that fails to parse leaves receivingDate null; the message is still
                     // delivered.
                     SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
                     receivingDate = formatter.parse(receivingDateString);
                  }
                  catch (ParseException e) {
                     CrashReporter.log("Got ParseException while trying to parse date ["
                           + NetworkUtils.toHexString(receivingDateString.getBytes())
                           + "]. Not displaying date. Logging error.");
                     CrashReporter.report(e);
                     LOG.warn("Got ParseException while trying to parse date [" + receivingDateString
                              + "]. Not displaying date.");

                     receivingDate = null;
                  }

                  MediaComponent.SmsMessage smsMessage =
                        new MediaComponent.SmsMessage(messageNumber, newMessage, receiver, receivingDate, message);
                  notifyComponentStatus(component, "messsage", smsMessage);
               }
            }
            else if (isCommand(bytes, 0x1C5F)) {
               // Only a 14-byte payload is decoded; the fields sit at bytes 25-38.
               if (bytes[16] - 11 == 14) {
                  int channelNumber = bytes[25] & 0xFF;
                  int statusByte1 = bytes[26] & 0xFF;
                  // Byte 26 packs two values: the low nibble is the on flag (exactly 1) and the
                  // high nibble is the heating state, e.g. 0x21 gives on with state 2.
                  boolean channelOn = (statusByte1 & 0xF) == 1;
                  int floorHeatingState = (statusByte1) >> 4;
                  boolean celsius = (bytes[27] & 0xFF) == 0;
                  int mode = bytes[28] & 0xFF;
                  int setpoint1 = bytes[29] & 0xFF;
                  int setpoint2 = bytes[30] & 0xFF;
                  int setpoint3 = bytes[31] & 0xFF;
                  int setpoint4 = bytes[32] & 0xFF;
                  boolean usesSecondSetpoint = (bytes[33] & 0xFF) == 0;
                  int temperature = bytes[34] & 0xFF;
                  // Values of 128 or more are reported as 0.
                  if (temperature >= 128) {
                     temperature = 0;
                  }
                  boolean valveOpen = (bytes[35] & 0xFF) > 0;
                  int valvePercent = bytes[36] & 0xFF;
                  notifyComponentStatus(component, "floor_heating_channel-" + channelNumber,
                                        new Object[]{
                                              channelNumber,
                                              channelOn,
                                              floorHeatingState,
                                              celsius,
                                              mode,
                                              setpoint1,
                                              setpoint2,
                                              setpoint3,
                                              setpoint4,
                                              usesSecondSetpoint,
                                              temperature,
                                              valveOpen,
                                              valvePercent});
               }
            }
            else if (bytes[21] == (byte) 0xE1 && bytes[22] == (byte) 0x2D) {
               // One flag per payload byte, true only for exactly 0x01.
               byte[] pages = Arrays.copyOfRange(bytes, 25, payloadLength(bytes, 25, bytes[16] - 11) + 25);
               boolean[] pagesArray = new boolean[pages.length];
               for (int i = 0; i < pages.length; i++) {
                  pagesArray[i] = (pages[i] & 0xFF) == 0x01;
               }
               notifyComponentStatus(component, "page_status", pagesArray);
               LOG.warn("pages:" + NetworkUtils.toHexString(pages));
            }
            else if (bytes[21] == 0x19 && bytes[22] == (byte) 0x6B) {
               // Any nonzero byte counts as merged; the length is clamped to the buffer.
               int length = payloadLength(bytes, 25, bytes[16] - 11);
               boolean[] bools = new boolean[length];
               for (int i = 0; i < length; i++) {
                  int byteValue = (bytes[i + 25] & 0xFF);
                  boolean value = byteValue != 0;
                  bools[i] = value;
               }
               notifyComponentStatus(component, "key_merge", bools);
            }
            else if (bytes[21] == (byte) 0xE0 && bytes[22] == 0x09) {
               // Key modes are passed on as raw unsigned bytes, one per key.
               int length = payloadLength(bytes, 25, bytes[16] - 11);
               int[] modeArray = new int[length];
               for (int i = 0; i < length; i++) {
                  int byteValue = (bytes[i + 25] & 0xFF);
                  modeArray[i] = byteValue;
               }
               notifyComponentStatus(component, "key_modes", modeArray);
            }
            else if (isCommand(bytes, 0x194D)) {
               // Byte 26 is the image index that requestImages sent. It splits back into button
               // and frame using the same 12-or-8 device list.
               int index = bytes[26] & 0xFF;

               int imagesInPattern = 8;
               if (component.getDeviceType() == 165 ||
                   component.getDeviceType() == 168 ||
                   component.getDeviceType() == 172 ||
                   component.getDeviceType() == 175) {
                  imagesInPattern = 12;
               }

               int button = index / imagesInPattern;
               int frame = index % imagesInPattern;
               // Example: status 5 with index 13 on an 8-image device gives page 1, state "on",
               // button 1 and frame 5.
               int page = bytes[25] % 4;
               String state = bytes[25] > 3 ? "on" : "off";

               // Every frame is the 20 bytes at 27-46, whatever the stated length.
               byte[] pixels = Arrays.copyOfRange(bytes, 27, 47);

               notifyImageFrame(component, page, button, frame, state, pixels);
            }
            else if (bytes[21] == (byte) 0xF0 && bytes[22] == 0x38) {
               String[] values = null;
               int messageLength = bytes[16] - 11;
               // The 20-byte check must come first because a 20-byte message also passes the
               // 19-byte one. The layouts differ only in the last fields: dotted bytes 41-44, or
               // byte 41 plus a big-endian 16-bit value from 42-43.
               if (messageLength >= 20) {
                  values = new String[]{
                        ((bytes[25] & 0xFF) + "." + (bytes[26] & 0xFF)
                               + "." + (bytes[27] & 0xFF) + "."
                               + (bytes[28] & 0xFF)),
                        ((bytes[29] & 0xFF) + "." + (bytes[30] & 0xFF)
                               + "." + (bytes[31] & 0xFF) + "."
                               + (bytes[32] & 0xFF)),
                        (char) (bytes[33]) + "."
                               + (char) bytes[34]
                               + "." + (char) bytes[35]
                               + "." + bytes[36] + "." + bytes[37]
                               + "." + bytes[38],
                        Integer.toString(((bytes[39] & 0xFF) <<
                                          8) | (bytes[40] & 0xFF)),
                        ((bytes[41] & 0xFF) + "."
                               + (bytes[42] & 0xFF) + "."
                               + (bytes[43] & 0xFF) + ".") +
                        (bytes[44] & 0xFF)
                  };
               }
               else if (messageLength >= 19) {
                  values = new String[]{
                        ((bytes[25] & 0xFF) + "."
                               + (bytes[26] & 0xFF) + "."
                               + (bytes[27] & 0xFF) + "." + (bytes[28] & 0xFF)),
                        ((bytes[29] & 0xFF) + "."
                               + (bytes[30] & 0xFF) + "."
                               + (bytes[31] & 0xFF) + "." + (bytes[32] & 0xFF)),
                        ((char) bytes[33]) + "."
                               + (char) bytes[34]
                               + "." + (char) bytes[35]
                               + "." + bytes[36] + "." + bytes[37]
                               + "." + bytes[38],
                        Integer.toString(((bytes[39] & 0xFF) <<
                                          8) | (bytes[40] & 0xFF)),
                        Integer.toString(bytes[41] & 0xFF),
                        Integer.toString(((bytes[42] & 0xFF) <<
                                          8) | (bytes[43] & 0xFF))
                  };
               }
               if (values != null) {
                  notifyComponentStatus(component, "ip_module_config", values);
               }
            }
            else if (bytes[21] == 0x30 && bytes[22] == 0x08) {
               // Needs 57 payload bytes: one number byte plus four strings of 20, 20, 8 and 8
               // bytes decoded in the app encoding and not trimmed.
               if (bytes[16] - 11 >= 57) {
                  String[] values = new String[5];
                  values[0] = Integer.toString(bytes[25] & 0xFF);
                  try {
                     values[1] = new String(bytes, 26, 20, encoding);
                     values[2] = new String(bytes, 46, 20, encoding);
                     values[3] = new String(bytes, 66, 8, encoding);
                     values[4] = new String(bytes, 74, 8, encoding);
                  }
                  catch (UnsupportedEncodingException e) {
                     // Fall back to the platform's default charset
                     values[1] = new String(bytes, 26, 20);
                     values[2] = new String(bytes, 46, 20);
                     values[3] = new String(bytes, 66, 8);
                     values[4] = new String(bytes, 74, 8);
                  }
                  notifyComponentStatus(component, "ip_module_login_config", values);
               }
            }
            else if (bytes[21] == 0x16 && bytes[22] == 0x05) {
               // Battery is good only when byte 25 is 0xF8.
               if (bytes[16] - 11 >= 13) {
                  boolean batteryGood = false;
                  if (bytes[25] == (byte) 0xF8) {
                     batteryGood = true;
                  }
                  // The temperature is offset by 20, e.g. a raw 45 gives 25. Luminance is
                  // big-endian from bytes 27-28, e.g. 0x01 0x2C gives 300.
                  int temp = (bytes[26] & 0xFF) - 20;
                  int luminance = ((bytes[27] & 0xFF) * 256) + (bytes[28] & 0xFF);
                  boolean lightChange = (bytes[32] & 0xFF) == 1;
                  notifyComponentStatus(component, "sensor_status",
                                        new Object[]{batteryGood, temp, luminance, lightChange});
               }
            }
            else if (bytes[21] == 0x16 && bytes[22] == 0x46) {
               int length = bytes[16] - 11;
               if (length >= 9) {
                  Object[] statusPieces;
                  boolean batteryGood = false;
                  if (bytes[25] == (byte) 0xF8) {
                     batteryGood = true;
                  }
                  int temp = (bytes[26] & 0xFF) - 20;
                  int luminance = ((bytes[27] & 0xFF) * 256) + (bytes[28] & 0xFF);
                  boolean lightChange = (bytes[29] & 0xFF) == 1;

                  // Ten or more payload bytes add the two lid flags from bytes 32-33 to the four
                  // basic values.
                  if (length >= 10) {
                     boolean backLid = (bytes[32] & 0xFF) == 1;
                     boolean frontLid = (bytes[33] & 0xFF) == 1;
                     statusPieces = new Object[]{
                           batteryGood,
                           temp,
                           luminance,
                           lightChange,
                           backLid,
                           frontLid
                     };
                  }
                  else {
                     statusPieces = new Object[]{batteryGood, temp, luminance, lightChange};
                  }
                  notifyComponentStatus(component, "sensor_status", statusPieces);
               }
            }
            else if (bytes[21] == 0 && bytes[22] == 0x34) {
               // Byte 25 holds the channel count and the levels follow from 26. The count is
               // clamped to the buffer, e.g. a count of 12 gives levels from bytes 26-37.
               int length = payloadLength(bytes, 26, bytes[25] & 0xFF);
               int[] dimmerLevels = new int[length];
               for (int i = 1; i <= length; i++) {
                  int level = bytes[i + 25] & 0xFF;
                  dimmerLevels[i - 1] = level;
               }
               notifyComponentStatus(component, "dimmer_channel_status", dimmerLevels);
            }
            else if (isCommand(bytes, 0x1D03) ||
                     (bytes[21] == (byte) 0xF0 &&
                      bytes[22] == 0x0F)) {
               int messageLength = bytes[16] - 11;
               if (messageLength > 1) {
                  int channelNumber = bytes[25] & 0xFF;
                  // The remark is everything after the channel byte, e.g. a 21-byte payload gives
                  // a 20-byte remark. It is null when that part is all 0x00 or 0xFF.
                  String remark = decodeString(bytes, 26, payloadLength(bytes, 26, messageLength - 1), encoding);
                  notifyComponentStatus(component, "channel_remark-" + channelNumber, remark);
               }
            }
            else if (bytes[21] == (byte) 0x00 && bytes[22] == 0x32) {
               // Never true, as a signed byte can't equal 248
               if (bytes[26] == 248) {
                  byte channel = bytes[25];
                  byte level = bytes[27];
               }
            }
            else if (bytes[21] == (byte) 0xE3 && bytes[22] == (byte) 0xDB) {
               // Only subtype 0x11 is decoded, the same subtype sent by the 0xE3DA requests; any
               // nonzero state byte counts as on.
               if (bytes[25] == (byte) 0x11) {
                  int buttonNumber = bytes[26] & 0xFF;
                  boolean on = (bytes[27] & 0xFF) != 0;
                  LOG.warn("key: [" + buttonNumber + "], on: [" + on + "]");
                  notifyComponentStatus(component, "page_status_single_button-" + buttonNumber, new Object[]{
                        buttonNumber, on
                  });
               }
            }
            else if (bytes[21] == (byte) 0xE1 && (bytes[22] == (byte) 0x4D)) {
               int messageLength = bytes[16] - 11;
               // Only an exact 7-byte payload is decoded: the button number and two RGB colours,
               // made opaque.
               if (messageLength == 7) {
                  int buttonNumber = bytes[25] & 0xFF;
                  int color1 = ((bytes[26] & 0xFF) << 16 |
                                (bytes[27] & 0xFF) << 8 |
                                (bytes[28] & 0xFF) << 0) | 0xFF000000; // Set the alpha
                  int color2 = ((bytes[29] & 0xFF) << 16 |
                                (bytes[30] & 0xFF) << 8 |
                                (bytes[31] & 0xFF) << 0) | 0xFF000000; // Set the alpha
                  notifyComponentStatus(component, "colours_of_buttons-" + buttonNumber,
                                        new int[]{buttonNumber, color1, color2});
               }
            }
            else if ((bytes[21] == (byte) 0xDA && bytes[22] == (byte) 0x01) ||
                     (bytes[21] == (byte) 0xDA && bytes[22] == (byte) 0x44)) {
               int messageLength = bytes[16] - 11;
               // An 8-byte payload must start with the 0xF8 marker and a 6-byte one has none.
               // byteAdd moves the six date fields past the marker, and the year is 2000 plus its
               // byte.
               if (messageLength == 8 || messageLength == 6) {
                  final boolean startsWithMarker = bytes[25] == (byte) 0xF8;
                  final boolean withoutMarker = messageLength == 6;

                  if (startsWithMarker || withoutMarker) {
                     final int byteAdd = (messageLength == 6) ? 0 : 1;
                     int year = 2000 + (bytes[25 + byteAdd] & 0xFF);
                     int month = bytes[26 + byteAdd] & 0xFF;
                     int day = bytes[27 + byteAdd] & 0xFF;
                     int hour = bytes[28 + byteAdd] & 0xFF;
                     int minute = bytes[29 + byteAdd] & 0xFF;
                     int second = bytes[30 + byteAdd] & 0xFF;
                     notifyComponentStatus(component, "date_time", new int[]{
                           year, month, day, hour, minute, second
                     });
                  }
               }
            }
            else if (bytes[21] == 0x1C && bytes[22] == 0x01) {
               // Only an exact 6-byte payload is decoded; the channel mode comes from byte 30.
               if (bytes[16] - 11 == 6) {
                  int channelNumber = bytes[25] & 0xFF;
                  boolean isOn = bytes[26] == 1;
                  int channelMode = bytes[30] & 0xFF;
                  // Modes of 0x80 or more become 0x80 - mode, e.g. 0x85 gives -5.
                  if (channelMode >= 0x80) {
                     channelMode = 0x80 - channelMode;
                  }
                  notifyComponentStatus(component, "temperature-" + channelNumber, new Object[]{
                        channelNumber, isOn, channelMode
                  });
               }
            }
            else if (bytes[21] == 0x19 && bytes[22] == 0x49) {
               int payloadSize = bytes[16] - 11;
               if (payloadSize == 5) {
                  int channelNumber = bytes[25] & 0xFF;
                  int byte26 = bytes[26] & 0xFF;
                  int byte27 = bytes[27] & 0xFF;
                  int byte28 = bytes[28] & 0xFF;
                  int byte29 = bytes[29] & 0xFF;
                  // The four bytes form a little-endian IEEE float, e.g. 00 00 B0 41 gives
                  // 0x41B00000, which is 22.0.
                  float temperature = Float.intBitsToFloat(byte26 | byte27 << 8 | byte28 << 16 | byte29 << 24);
                  notifyComponentStatus(component, "temperature-" + channelNumber,
                                        new Object[]{channelNumber, temperature});
               }
            }

            // Read once into a local so a concurrent setPacketListener cannot swap it between the
            // check and the call.
            final BytesListener listener = packetListener;
            if (listener != null) {
               listener.onBytes(bytes);
            }
         }
         else {
            // Anything without the HDL header is only logged, and neither the ack thread nor any
            // listener sees it.
            LOG.verbose("Received invalid package " + hex);
         }
      }
   }
}
