package com.ab.gti.opc;

import com.ab.gti.Device;

import opcserver.OPCServer;

public class OPCDevice extends Device
{
  private OPCServer server;

  public OPCDevice(String address)
  {
    super(address);
  }

  /**
   * Opens the connection to the OPC server of this device's access path.
   */
  public void connect() throws Exception
  {
    server=OPCServer.connect(address);
  }

  public void disconnect() throws Exception
  {
    server.disconnect();
  }

  public OPCServer getServer()
  {
    return server;
  }

}
