package com.ab.gti.opc;

import com.ab.gti.DeviceDriver;

/**
 * Adds nothing to DeviceDriver. Its class name is the key OPCPhysicalTagDescriptor uses to find or
 * create the driver.
 */
public class OPCDeviceDriver extends DeviceDriver
{
}
