/*
 * A plain logic module entry that stores only the base identifiers and reports a constant sort
 * order of 750, a description and the "logic" group.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class LogicComponent2
    extends HdlComponent
{
    public LogicComponent2(int subnetId, int deviceId, int deviceType, String remark)
    {
        super(subnetId, deviceId, deviceType, remark);
    }

    @Override
    public int getDefaultSortOrder()
    {
        return 750;
    }

    @Override
    public String getDescription()
    {
        return "Logic Module";
    }

    @Override
    public String getDeviceGroup()
    {
        return "logic";
    }
}
