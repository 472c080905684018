/*
 * A callback that receives raw byte buffers from the service.
 */
package com.dalvivik.android.smarthome.protocol.hdl.service.listener;

public interface BytesListener {

    void onBytes(byte[] buffer);

}
