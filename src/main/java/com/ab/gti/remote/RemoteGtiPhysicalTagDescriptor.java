package com.ab.gti.remote;

import com.ab.gti.DeviceDriver;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.PhysicalTagDescriptor;
import com.ab.gti.XMLUtil;

import org.w3c.dom.Element;

public class RemoteGtiPhysicalTagDescriptor extends PhysicalTagDescriptor {
	/**
	 * Name of the tag to be used on the remote server
	 */
	private String tagName;
	
	/**
	 * The url of remote server (in format host:port) where tagName is defined 
	 */
	private String url;
	
	/**
	 * creates descriptor for a tag defined on a remote Generic Tag Interface
	 * @param tagName name of tag on remote server
	 * @param url url address of remote server in format host:port
	 */
	public RemoteGtiPhysicalTagDescriptor(String tagName, String url) {
		this.tagName = tagName;
		this.url = url;
	}
	
	@Override
	public PhysicalTag createPhysicalTag(GenericTagInterface gti) throws Exception {
		// get driver. Create new if first time loading driver:
		String driverClassName = RemoteGtiDeviceDriver.class.getName();
		DeviceDriver driver = gti.getDriver(driverClassName);
		if (driver==null) {
			driver  = gti.initDriver(driverClassName, null);
		}
		return ((RemoteGtiDeviceDriver)driver).createPhysicalTag(this);
	}

	@Override
	public String getInfo() {
		return tagName+"@"+url;
	}
	
	/**
	 * Creates and returns new <code>RemoteGtiPhysicalTagDescriptor</code> object parsed 
	 * from xml DOM element <code>el</code>. If <code>el</code> contains invalid xml message 
	 * exception will be thrown.
	 * @param el {@link Element} to parse
	 * @return new <code>RemoteGtiPhysicalTagDescriptor</code> object
	 * @throws Exception if xml element does not contain necessary parameters
	 */
	public static RemoteGtiPhysicalTagDescriptor fromXML(Element el) throws Exception {
		Element elPar = XMLUtil.getSingleChildNodeOfName(el,"parameters");
		if (elPar==null) {
			throw new GenericTagInterfaceException("<parameters> element not found in:\n"+XMLUtil.nodeToString(el));
		}
		String tagName = elPar.getAttribute("tagName");
		if (tagName.equals("")) {
			throw new GenericTagInterfaceException("parsing 'tagName' attribute failed in:\n"+XMLUtil.nodeToString(el));
		}
		String url = elPar.getAttribute("url");
		if (url.equals("")) {
			throw new GenericTagInterfaceException("Parsing 'url' attribute failed in:\n"+XMLUtil.nodeToString(el));
		}
		return new RemoteGtiPhysicalTagDescriptor(tagName, url);
	}
	
	/**
	 * Implements {@link PhysicalTagDescriptor#toXML()}
	 */
	@Override
	public StringBuilder toXML() {
		StringBuilder xml = new StringBuilder("<physicalTag descriptorClass=\"");
		xml.append(this.getClass().getName());
		xml.append("\">\n");
		xml.append("<parameters tagName=\"");
		xml.append(tagName);
		xml.append("\" url=\"");
		xml.append(url);
		xml.append("\"/>\n");
		xml.append("</physicalTag>");
		return xml;
	}

	/**
	 * Returns name of tag connected to remote physical tag represented by this descriptor
	 * @return name of tag connected to remote physical tag represented by this descriptor
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Returns url address of remote gti server which defines tag connected 
	 * to remote physical tag represented by this descriptor
	 * @return url address of remote gti server which defines tag connected 
	 * to remote physical tag represented by this descriptor
	 */
	public String getUrl() {
		return url;
	}
	
}
