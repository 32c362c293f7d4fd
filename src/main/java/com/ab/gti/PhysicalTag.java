package com.ab.gti;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides base functionality for all PhysicalTag implementations to match
 * the read data types.
 * 
 * PhysicalTags are not directly accesible, but only via Tags (see {@link Tag}),
 * which are the tags aggregated in GenericTagInterface. PhysicalTags are
 * primarily identified by the method getID().
 * 
 * PhysicalTags provide a way for an underlying GTI-Device to offer its own
 * read / write methods (even with indexes). A PhysicalTagDescriptor is
 * provided, which is able to store all values, the PhysicalTag specifies
 * for any given use. 
 *
 */
public abstract class PhysicalTag
{
    protected PhysicalTagDescriptor descriptor;
    /**
     * Guarded by this instance's lock in add, remove and update.
     */
    protected LinkedList<Tag> referencedTags;
    
    private Device device;
    protected Object value;

    public PhysicalTag()
    {
        this.referencedTags = new LinkedList<Tag>();
    }

    
    public Object getValue()
    {
        return value;
    }

    public abstract Object read()
            throws Exception;


/**
 * Read the value of this PhysicalTag at the given index.
 */
    public abstract Object readAt(int index)
            throws Exception;
    
    public abstract void write(Object newValue)
            throws Exception;    

    public abstract void writeAt(Object newValue, int index)
            throws Exception;    

/**
 * Check Tag, if dataType matches the dataType of the PhysicalTag. Exception has
 * to be specific, because the size of the index may be an indicator for the 
 * driver handling the PhysicalTag.
 * 
 * @param tagDescriptor Descriptor of the Tag to check for.
 * @throws Exception
 */
    public abstract void matchDataTypes(TagDescriptor tagDescriptor)
            throws Exception;


/**
 * Return identificator, unique within a single Device.
 * 
 * @return The ID as String.
 */
    public abstract String getID();

    /**
     * Empty hook that subclasses may override.
     */
    public void checkReferencedTagListeners(Tag tag)
    {
    }
    

/**
 * Add a Tag referencing this PhysicalTag.
 * 
 * @param tag Tag to add.
 */
    public synchronized void addReferencedTag(Tag tag)
    {
        referencedTags.addLast(tag);
    }

/**
 * Remove a Tag from the referencedTags LinkedList. If no Tag is left, the
 * PhysicalTag is removed from its Device.
 * 
 * @param tag
 */
    public synchronized void removeReferencedTag(Tag tag)
    {
        referencedTags.remove(tag);
        // Self-removal needs setDevice and the tag stored under getID(). Without a Device, nothing
        // is removed.
        if ((referencedTags.size() == 0) && (device != null))
        {
        	device.removePhysicalTag(getID());
        }
    }



/**
 * Read PhysicalTag, push new value to this and all referencing Tags.
 * 
 * @throws Exception
 */
    public void readAndPushValue()
        throws Exception
    {
        // read runs outside the lock. If it throws, value and the referenced Tags keep their
        // previous value.
        value = read();
        updateValueOfReferencedTags();
    }

/**
 * Set new value and push value to all referencedTags.
 * 
 * @param newValue Sets value and pushes to all referencingTags.
 */
    public synchronized void pushValue(Object newValue)
    {
        // Value and push happen under one lock, so Tags receive values in the order the pushValue
        // calls get the lock.
        this.value = newValue;
        updateValueOfReferencedTags();
    }
     
    protected synchronized void updateValueOfReferencedTags()
    {
        // updateValue runs while the lock is held. It must not add or remove referenced Tags of
        // this PhysicalTag, or the loop fails with ConcurrentModificationException.
        for (Tag tag : referencedTags)
        {
            tag.updateValue(this.value);
        }
    }

    public void setDevice(Device device)
    {
        this.device = device;
    }
    public Device getDevice()
    {
        return device;
    }

    public PhysicalTagDescriptor getDescriptor()
    {
        return descriptor;
    }

/**
 * Get an Iterator of the list containing all Tags referencing the PhysicalTag.
 * 
 * @return Iterator of the list containing all Tags referencing the PhysicalTag.
 */
    public Iterator<Tag> getReferencedTagsIterator()
    {
        // The iterator walks the live list without the lock. Adding or removing Tags while it is
        // in use may make it throw ConcurrentModificationException.
        return referencedTags.iterator();
    }

}
