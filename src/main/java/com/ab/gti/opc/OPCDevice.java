package com.ab.gti.opc;

import com.ab.gti.Device;

public class OPCDevice extends Device
{
  public OPCDevice(String address)
  {
    super(address);
  }

  /**
   * Both connect and disconnect do nothing, so they may be called in any order.
   */
  public void connect() throws Exception
  {
  }

  public void disconnect() throws Exception
  {
  }

}
