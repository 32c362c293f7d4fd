package com.ab.gti;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base class and main class in each driver of the GTI. Since each driver refers
 * to a specific configuration-mechanism, no general abstract methods for configuration
 * are defined.
 * <p>
 * Each DeviceDriver stores all connected {@link Device} instances in an address - Device 
 * mapping, since the address serves as identification string for Devices, not the class type
 * of the device.</p>
 *
 */
public abstract class DeviceDriver
{
/**
 * Mapping of opened {@link Device}s of one driver. Devices are identified by the
 * address-string, since the type is ambiguous (PLC-IP, ComPort, Modbus).
 */
    public Hashtable<String, Device> devices = new Hashtable<String, Device>();


/**
 * Initialize device driver. Method has to be implemented in driver.
 * 
 * @param parameters Driver initialization parameter. Contents depends on type of driver.
 * @return New instance of DeviceDriver from specified driver.
 * @throws Exception
 */
    public static DeviceDriver init(Object parameters)
        throws Exception
    {
        // Static methods are hidden, not overridden, so a driver's init must be called on the
        // driver class. Calling it here always yields null.
        return null;
    }

/**
 * Closes a driver.
 * @param parameters Driver initialization parameter. Contents depends on type of driver.
 * @throws Exception
 */
    public void close(Object parameters)
        throws Exception
    {
    }

/**
 * Start polling from device. Details of polling depend on the device.
 * @param address Address of the Device to be polled.
 * @param period Period specifies time between the polls
 */
    public void startPolling(String address, long period)
    {
        // Devices are found by walking all values and comparing addresses, not by map key, and
        // only the first match is changed. A null address throws here, unlike in stopPolling.
        Iterator it = devices.values().iterator();
        while (it.hasNext())
        {
            Device device = (Device)it.next();
            if (address.equals(device.getAddress()))
            {
                // A period not above zero stops polling, like stopPolling.
                device.setPolled(period);
                break;
            }
        }
    }

/**
 * Stop polling from device. Details of polling depend on the device.
 * @param address Address of the Device to stop polling from.
 */
    public void stopPolling(String address)
    {
        Iterator it = devices.values().iterator();
        while (it.hasNext())
        {
            Device device = (Device)it.next();
            if (device.getAddress().equals(address))
            {
                device.setPolled(0);
                break;
            }
        }
    }

/**
 * Set polling period of device.
 *
 * @param address Address of the Device.
 * @param period Period specifies time between the polls
 */
    public void setPollingPeriod(String address, long period)
    {
        Iterator it = devices.values().iterator();
        while (it.hasNext())
        {
            Device device = (Device)it.next();
            if (device.getAddress().equals(address))
            {
                // Same as startPolling: this starts a poll thread if none runs, and a period not
                // above zero stops it.
                device.setPolled(period);
                break;
            }
        }
    }

}
