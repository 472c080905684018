/*
 * A callback told that a command completed for a component, or that it failed with an exception.
 */
package com.dalvivik.android.smarthome.protocol.hdl.service.listener;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

public interface CommandCallback {

    void onComplete(HdlComponent component);

    void onError(Exception e);

}
