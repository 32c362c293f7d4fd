/*
 * Names a controller tag by its tag name and CIP node URL and turns that pair into a JUCS physical
 * tag. fromXML reads both values from the parameters child of a physicalTag element, and toXML
 * writes the same shape back with descriptorClass set to this class. createPhysicalTag gets the
 * JUCSDeviceDriver from the GenericTagInterface, initialising it on first use, and lets the driver
 * build the tag.
 */
package com.ab.gti.jucs;

import com.ab.gti.DeviceDriver;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.PhysicalTagDescriptor;
import com.ab.gti.XMLUtil;

import org.w3c.dom.Element;

public class JUCSPhysicalTagDescriptor extends PhysicalTagDescriptor {
    private String tagName;
    private String cipNodeUrl;

    
    public JUCSPhysicalTagDescriptor(String tagName, String cipNodeUrl) {
        this.tagName = tagName;
        this.cipNodeUrl = cipNodeUrl;
    }

    /**
     * DOM getAttribute returns an empty string for an absent attribute, so an absent or an empty
     * tagName or cipNodeUrl is rejected, with the offending XML in the message.
     */
    public static JUCSPhysicalTagDescriptor fromXML (Element el) throws Exception {
        Element elPar = XMLUtil.getSingleChildNodeOfName(el, "parameters");
        if (elPar == null) {
            throw new GenericTagInterfaceException("parameters element not found in:\n" + XMLUtil.nodeToString(el));
        }
        
        String tagName = elPar.getAttribute("tagName");
        if (tagName.equals("")) {
            throw new GenericTagInterfaceException("Parsing 'tagName' attribute failed in:\n" 
                    + XMLUtil.nodeToString(elPar));
        }
        
        String cipNodeUrl = elPar.getAttribute("cipNodeUrl");
        if (cipNodeUrl.equals("")) {
            throw new GenericTagInterfaceException ("Parsing 'cipNodeUrl' attribute failed in:\n" 
                    + XMLUtil.nodeToString(elPar));
        }
        return new JUCSPhysicalTagDescriptor (tagName, cipNodeUrl);
    }

    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTagDescriptor#toXML()
     */
    @Override
    public StringBuilder toXML() {
        // Values are appended exactly as stored, giving a physicalTag element that wraps a single
        // parameters element carrying tagName and cipNodeUrl, the layout fromXML reads.
        StringBuilder xml = new StringBuilder("<physicalTag ");
        xml.append("descriptorClass=\""); //$NON-NLS-1$
        xml.append(this.getClass().getName());
        xml.append("\">\n"); //$NON-NLS-1$
        xml.append("<parameters " ); //$NON-NLS-1$
        xml.append("tagName=\""); //$NON-NLS-1$
        xml.append (tagName);
        xml.append("\" "); //$NON-NLS-1$
        xml.append("cipNodeUrl=\""); //$NON-NLS-1$
        xml.append(cipNodeUrl);        
        xml.append("\""); //$NON-NLS-1$        
        xml.append("/>\n"); //$NON-NLS-1$
        xml.append("</physicalTag>"); //$NON-NLS-1$
        return xml;
    }

    /**
     * get name of underlying tag
     * @return
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * get node URL
     * @return
     */
    public String getcipNodeURL() {
        return cipNodeUrl;
    }

    
    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTagDescriptor#createPhysicalTag(com.ab.gti.GenericTagInterface)
     */
    @Override
    public PhysicalTag createPhysicalTag(GenericTagInterface gti) throws Exception {
        // The driver is looked up by class name and initialised with a null argument when none is
        // registered yet, so the first descriptor that creates a tag sets it up.
        DeviceDriver driver = gti.getDriver(JUCSDeviceDriver.class.getName());
        if (driver == null) {
            driver = gti.initDriver(JUCSDeviceDriver.class.getName(), null);
        }
        return ((JUCSDeviceDriver) driver).createPhysicalTag(this);
    }

    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTagDescriptor#getInfo()
     */
    @Override
    public String getInfo() {
        // For tag Counter this gives Counter@ followed by the node URL.
        return tagName + "@" + cipNodeUrl;
    }

}
