package com.ab.gti;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Describes one base device (comport, PLC, etc.).
 */
public abstract class Device
{
    protected String address;
    protected Hashtable<String, PhysicalTag> physicalTags;
    protected DeviceDriver driver;

    private PollThread pollThread;

    public Device(String address)
    {
        this.physicalTags = new Hashtable<String, PhysicalTag>();
        this.address = address;
    }

    public String getAddress()
    {
        return address;
    }


/**
 * Connect to device.
 * 
 * @throws Exception
 */
    public abstract void connect()
        throws Exception;

/**
 * Disconnect from device.
 * 
 * @see #connect()
 * @throws Exception
 */
    public abstract void disconnect()
        throws Exception;

/**
 * Get PhysicalTag from device instance.
 * 
 * @param key unique identifier of the {@link PhysicalTag}
 * @return The PhysicalTag found in the Device instance.
 */
    public PhysicalTag getPhysicalTag(String key)
    {
        return physicalTags.get(key);
    }

/**
 * Adds a PhysicalTag to the device instance, replacing one already stored under the key.
 * 
 * @param key unique identifier of the PhysicalTag
 * @param physicalTag PhysicalTag to add.
 */
    public void addPhysicalTag(String key, PhysicalTag physicalTag)
    {
        // Use the tag's getID() as the key, because PhysicalTag.removeReferencedTag removes its
        // tag from the Device under that key.
        physicalTags.put(key, physicalTag);
    }

/**
 * Removes the given PhysicalTag from the device instance, iff it is present.
 * 
 * @param key unique identifier of the PhysicalTag to remove
 */
    public void removePhysicalTag(String key)
    {
        physicalTags.remove(key);
    }

/**
 * Read all PhysicalTags of this Device.
 * 
 * @throws Exception
 */
    public void readAllPhysicalTagsAndPushValue()
        throws Exception
    {
        Enumeration<PhysicalTag> en = physicalTags.elements();

        while (en.hasMoreElements())
        {
            // The first exception ends the pass, and tags not yet reached are not read this round.
            en.nextElement().readAndPushValue();
        }
    }


/**
 * For testing purposes.
 * 
 * @return Set of the keys of all registered physical tags.
 */
    public Set<String> getPhysicalTagsIterator()
    {
        // Returns the live key set of the map, not a copy. Removing keys from it removes the tags.
        return physicalTags.keySet();
    }

/**
 * Change polling period. Start a thread to read the PhysicalTags, if not existent.
 * Stop the thread, if new period is not bigger than zero. Actualize the period given to the thread,
 * if poll already activated.
 * @param period Time in milliseconds between reads of all PhysicalTags. Values not above zero inhibit polling.
 */
    public void setPolled(long period)
    {
        // Example: 1000 starts a thread, and a later 500 changes its period after the current
        // sleep. A period of 0 or below ends the thread after its current sleep, without
        // interrupting it.
        if (period > 0)
        {
            if (pollThread == null)
            {
                pollThread = new PollThread(period, this);
                pollThread.start();
            }
            else
            {
                pollThread.setPeriod(period);
            }
        }
        else
        {
            if (pollThread != null)
            {
                pollThread.finished = true;
                // Dropping the reference lets a later positive period start a new thread while the
                // old one may still be sleeping.
                pollThread = null;
            }
        }
    }


/**
 * Thread active in polling mode.
 */
    private static class PollThread
            extends Thread
    {
        private volatile long period;
        private volatile boolean finished;
        private Device device;

        public PollThread(long period, Device device)
        {
            super("GTI-PollThread-" + device.getAddress());
            this.period = period;
            this.device = device;
            finished = false;
        }

        public void setPeriod(long period)
        {
            this.period = period;
        }

        @Override
        public void run()
        {
            while (finished == false)
            {
                try
                {
                    device.readAllPhysicalTagsAndPushValue();
                }
                catch (Exception ex)
                {
                    // A failed pass is only logged, and polling goes on after the usual period.
                    System.err.println("Error in polling device " + device.getAddress());
                    ex.printStackTrace();
                }

                try
                {
                    // The period is read on every pass, so setPeriod takes effect at the next
                    // sleep.
                    sleep(period);
                }
                catch (InterruptedException ex)
                {
                    // Being interrupted ends the loop.
                    finished = true;
                }
            }
        }
    }
}
