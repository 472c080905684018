package com.dalvivik.android.smarthome.protocol.hdl.service.listener;

import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;

public interface ResponseListener {

    /**
     * Called with the component, position, button id and raw reply bytes.
     */
    void onResponse(HdlComponent component, int page, int column, int row, String buttonId, byte[] bytes);

}
