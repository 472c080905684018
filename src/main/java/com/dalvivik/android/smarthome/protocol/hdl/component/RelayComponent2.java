/*
 * A relay entry whose channel count, 4, 8, 12 or 16 as the factory chooses, is set at
 * construction; its sort order, description and "relay" group are constants.
 */
package com.dalvivik.android.smarthome.protocol.hdl.component;

public class RelayComponent2
    extends HdlComponent {
  protected int channelCount;

  public RelayComponent2(int subnetId, int deviceId, int deviceType, String remark, int channelCount) {
    super(subnetId, deviceId, deviceType, remark);
    this.channelCount = channelCount;
  }

  public int getChannelCount() {
    return this.channelCount;
  }

  @Override
  public int getDefaultSortOrder()
  {
    return 510;
  }

  @Override
  public String getDescription()
  {
    return "Relay";
  }

  @Override
  public String getDeviceGroup()
  {
    return "relay";
  }
}
