package com.dalvivik.android.smarthome.protocol.hdl.service.ack;

import android.util.Log;

import lib.common.util.log.Logger;
import lib.common.util.crash.CrashReporter;
import com.dalvivik.android.smarthome.util.NetworkUtils;
import com.dalvivik.android.smarthome.protocol.hdl.service.AbstractLowLevelHdlService;

import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Retransmits outgoing packets until a matching reply arrives. Named queues are served strictly in
 * insertion order: only the head of the first queue is sent and checked.
 */
public class AckThread extends Thread {

    private static final Logger                   LOG = Logger.getLogger(AckThread.class.getSimpleName(), Log.INFO);
    public  static final DefaultAckVerifier defaultVerifier = new DefaultAckVerifier();
    /**
     * Insertion order decides which queue is active; a queue is removed once emptied or abandoned.
     * Changed and walked only while holding lock, since callers, replies and this thread share it.
     */
    protected Map<String, ArrayBlockingQueue<AckPackage>> queues = new LinkedHashMap<>();
    protected final Object lock = new Object();
    protected volatile boolean running;
    protected AbstractLowLevelHdlService service;

    public AckThread(String name, AbstractLowLevelHdlService service) {
        super(name);
        this.service = service;
        this.running = true;
    }

    public void removeQueue(String uniqueName) {
        synchronized (lock) {
            queues.remove(uniqueName);
        }
    }

    public static class AckPackage {
        public final byte[]        bytes;
        public final AckVerifier verifier;
        public       int           numOfTries = 0;

        public AckPackage(byte[] bytes, AckVerifier verifier) {
            this.bytes = bytes;
            this.verifier = verifier;
        }

        @Override
        public String toString() {
            return String.format("AckPackage[numOfTries:%s,bytes:%s,packageVerifier:%s]", numOfTries, NetworkUtils.toHexString(bytes), verifier.getClass().getSimpleName());
        }
    }

    public interface AckVerifier {
        boolean matches(byte[] req, byte[] resp);
    }

    public static class DefaultAckVerifier implements AckVerifier {
        @Override
        public boolean matches(byte[] req, byte[] resp) {
            // Both arrays need at least 27 bytes. Request bytes 23 and 24 must reappear at 17 and
            // 18 of the reply, and bytes 25 and 26 at the same positions.
            return AbstractLowLevelHdlService.isCommand(resp, 0x194d)
                    && req[23] == resp[17]
                    && req[24] == resp[18]
                    && req[25] == resp[25]
                    && req[26] == resp[26];
        }
    }

    public void onBytesReceived(byte[] incomingBytes) {
        // Non-HDL packets and packets not matching the head package are ignored; a match pops the
        // head, and an emptied queue is dropped so the next queue becomes active.
        synchronized (lock) {
            if (running && queues.size() > 0 && AbstractLowLevelHdlService.isHdlPacket(incomingBytes)) {
                try {
                    Map.Entry<String, ArrayBlockingQueue<AckPackage>> entry = queues.entrySet().iterator().next();
                    ArrayBlockingQueue<AckPackage> queue = entry.getValue();
                    if (queue.size() > 0) {
                        AckPackage ackPackage = queue.peek();
                        if (ackPackage.verifier.matches(ackPackage.bytes, incomingBytes)) {
                            queue.poll();
                            if (queue.size() == 0) {
                                queues.remove(entry.getKey());
                            }
                        }
                    }
                } catch (NoSuchElementException e) {
                    LOG.error("Got NoSuchElementException while trying to get next ack package. Skipping incoming bytes.", e);
                    CrashReporter.report(e);
                } catch (ConcurrentModificationException e) {
                    LOG.error("Got ConcurrentModificationException while trying to get next ack package. Skipping incoming bytes.", e);
                    CrashReporter.report(e);
                }
            }
        }
    }

    public void enqueue(byte[] outgoingBytes, AckVerifier verifier, String uniqueName) {
        ArrayBlockingQueue<AckPackage> queue;
        AckPackage entry = new AckPackage(outgoingBytes, verifier);
        synchronized (lock) {
            queue = queues.get(uniqueName);
            if (queue == null) {
                // Capacity 192, fair; put blocks the caller when full, and an interrupt drops the
                // package silently.
                queue = new ArrayBlockingQueue<>(192, true);
                queues.put(uniqueName, queue);
            }
            // Added under the lock while there is room, so a reply can't drop the emptied queue
            // in between; wakes run() if it is waiting for work.
            if (queue.offer(entry)) {
                lock.notify();
                return;
            }
        }
        try {
            queue.put(entry);
        } catch (InterruptedException ignore) {}
        synchronized (lock) {
            // Wakes run() if it is waiting for work.
            lock.notify();
        }
    }

    public void shutdown() {
        this.running = false;
        service = null;
        // Ends a sleep or a wait for work at once, so run() sees running is false and returns.
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            try {
                if (queues.size() > 0) {
                    try {
                        AckPackage toSend = null;
                        synchronized (lock) {
                            // (re)send the head package of the first non-empty queue, giving up after too many tries
                            for (Map.Entry<String, ArrayBlockingQueue<AckPackage>> entry : queues.entrySet()) {
                                ArrayBlockingQueue<AckPackage> queue = entry.getValue();
                                AckPackage ackPackage = queue.peek();
                                if (ackPackage != null) {
                                    // After 7 sends without a match the whole queue is dropped,
                                    // including packages not yet sent.
                                    if (ackPackage.numOfTries > 6) {
                                        queues.remove(entry.getKey());
                                        break;
                                    }
                                    ackPackage.numOfTries++;
                                    toSend = ackPackage;
                                    break;
                                }
                            }
                        }
                        // Sent outside the lock, so replies and callers don't wait on a slow send.
                        // Read once into a local, since a concurrent shutdown may null the field.
                        AbstractLowLevelHdlService service = this.service;
                        if (toSend != null && service != null) {
                            service.sendPacket(toSend.bytes);
                        }
                    } catch (Exception e) {
                        LOG.error("Got exception while trying to handle ack packages. Ignoring and trying again.", e);
                        CrashReporter.report(e);
                    }
                }

                // One packet per 180 ms: a package is abandoned roughly 7 × 180 = 1260 ms after
                // its first send.
                if (queues.size() > 0) {
                    // wait for ack for 180ms before we start sending another packet
                    Thread.sleep(180);
                } else {

                    // wait 180ms, then wait until a new package is enqueued
                    Thread.sleep(180);

                    synchronized (lock) {
                        try {
                            if (queues.isEmpty()) lock.wait();
                        } catch (InterruptedException ignore) {}
                    }
                }

            } catch (InterruptedException ignore) {}

        }
    }

}
