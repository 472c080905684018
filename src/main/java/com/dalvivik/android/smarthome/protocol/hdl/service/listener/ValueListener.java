/*
 * A callback told when a named value of a component changes, with the new value as any object.
 */
package com.dalvivik.android.smarthome.protocol.hdl.service.listener;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

public interface ValueListener {

    void onValueChanged(HdlComponent hdlComponent, String key, Object newValue);

}
