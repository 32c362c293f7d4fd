/*
 * Abstract base for descriptors that report info, render themselves as XML, and create a
 * PhysicalTag bound to a GenericTagInterface.
 */
package com.ab.gti;

public abstract class PhysicalTagDescriptor {
    
    /**
     * XML element name for a descriptor, and the attribute naming its class.
     */
    public static String XML_TAGNAME = "physicalTag";
    public static String XML_ATTRIBNAME_DESCCLASS = "descriptorClass";
    
    protected String tagDataType;
    protected int tagArraySize;
    
    public abstract String getInfo();
    public abstract StringBuilder toXML();    
    
    public abstract PhysicalTag createPhysicalTag(GenericTagInterface gti) throws Exception;
    
    public static PhysicalTagDescriptor fromXML(String s) throws Exception {            
        return null;
    }
}
