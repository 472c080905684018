/*
 * Listens for Wear data-layer events, logs each one, and turns message payloads into a sound cue.
 * onCreate starts an asynchronous load of one clip into a SoundPool. onMessageReceived decodes the
 * payload bytes with the platform default charset and passes the text to interpretCommand. The
 * flag that interpretCommand sets is read by onLoadComplete. Peer connections and data changes are
 * only logged.
 */
package com.dalvivik.android.smarthome.service;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.dalvivik.android.smarthome.R;

public class WearableListenerService extends com.google.android.gms.wearable.WearableListenerService
        implements SoundPool.OnLoadCompleteListener {

    /**
     * Sample handle returned by load; both play calls use it.
     */
    protected int soundId;
    protected SoundPool soundPool;
    protected boolean podBayDoorsOpen;

    @Override
    public void onCreate() {
        super.onCreate();
        // Up to five simultaneous streams on the music stream.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
        soundId = soundPool.load(getApplicationContext(), R.raw.cantdo, 1);
    }

    @Override
    public void onDestroy() {
        // onCreate makes a new pool, so this one's native resources and sample go with the service.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.d("DataLayerSample", "onPeerConnected(): " + peer);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Log.d("DataLayerSample", "onMessageReceived2: " + messageEvent);
        Log.d("DataLayerSample", messageEvent.getPath());
        Log.d("DataLayerSample", messageEvent.getSourceNodeId());
        Log.d("DataLayerSample", new String(messageEvent.getData()));
        Log.d("DataLayerSample", "" + messageEvent.getRequestId());

        interpretCommand(new String(messageEvent.getData()));
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d("DataLayerSample", "onDataChanged: " + dataEvents);
    }

    // Plays the sound when the command mentions opening the pod bay doors; the flag
    // also makes it play once loading has finished.
    protected void interpretCommand(String command) {
        Log.d("DataLayerSample", "interpretCommando(command=" + command + ")");
        // Matching is case-sensitive and by substring in any order, so "doors bay pod open"
        // matches, but "Open the pod bay doors" does not, because "Open" is not "open".
        if (command.contains("open") && command.contains("pod") && command.contains("bay") && command.contains("doors")) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
            // Nothing shown ever resets the flag to false.
            podBayDoorsOpen = true;
        }
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // The load status and sample id are not checked before playing.
        if (podBayDoorsOpen) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
}
