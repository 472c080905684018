package com.dalvivik.android.smarthome.protocol.hdl.service.listener;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

public interface ResponseListener {

    /**
     * Called with the component, the page, the button, the frame, the state ("on" or "off") and
     * the frame's pixel bytes.
     */
    void onResponse(HdlComponent component, int page, int button, int frame, String state, byte[] bytes);

}
