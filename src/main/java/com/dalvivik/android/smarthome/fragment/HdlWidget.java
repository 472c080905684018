/*
 * Base class for dashboard widgets tied to one HDL component, keeping that component as a
 * Gson-exposed field so it is serialized with the widget; @Keep stops code shrinkers from removing
 * or renaming the class.
 */
package com.dalvivik.android.smarthome.fragment;

import androidx.annotation.Keep;

import com.dalvivik.android.smarthome.adapter.WidgetAdapter;
import com.dalvivik.android.smarthome.protocol.hdl.component.HdlComponent;
import com.dalvivik.android.smarthome.widget.Widget;

import com.google.gson.annotations.Expose;

@Keep
public abstract class HdlWidget<T extends WidgetAdapter.TextViewHolder> extends Widget<T> {
    @Expose
    protected HdlComponent hdlComponent;

    public HdlWidget(HdlComponent hdlComponent) {
        this.hdlComponent = hdlComponent;
    }

    @Override
    public String toString() {
        return "HdlWidget{" +
                "hdlComponent=" + hdlComponent +
                ", name='" + name + '\'' +
                '}';
    }
}
