package com.ab.gti.opc;

import com.ab.gti.DeviceDriver;

/**
 * Its class name is the key OPCPhysicalTagDescriptor uses to find or create the driver. Keeps one
 * OPCDevice for each access path, and one OPCPhysicalTag for each item of a device.
 */
public class OPCDeviceDriver extends DeviceDriver
{
  public static DeviceDriver init(Object parameters) throws Exception
  {
    return new OPCDeviceDriver();
  }

  /**
   * A descriptor without access path uses the device of address "".
   */
  public OPCPhysicalTag createPhysicalTag(OPCPhysicalTagDescriptor descriptor) throws Exception
  {
    String address=descriptor.getAccessPath()==null ? "" : descriptor.getAccessPath();
    OPCDevice device=(OPCDevice)devices.get(address);
    if(device==null)
    {
      device=new OPCDevice(address);
      device.connect();
      devices.put(address, device);
    }
    OPCPhysicalTag physicalTag=(OPCPhysicalTag)device.getPhysicalTag(descriptor.getItemName());
    if(physicalTag==null)
    {
      physicalTag=new OPCPhysicalTag(descriptor.getItemName(), device);
      device.addPhysicalTag(physicalTag.getID(), physicalTag);
    }
    return physicalTag;
  }

  public void close(Object parameters) throws Exception
  {
    for(com.ab.gti.Device device : devices.values())
    {
      device.setPolled(0);
      device.disconnect();
    }
  }
}
