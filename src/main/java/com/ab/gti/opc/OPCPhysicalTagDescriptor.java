/*
 * Describes an OPC item by its name and an optional access path, read from XML and written back to
 * it. createPhysicalTag looks up OPCDeviceDriver by class name in the GenericTagInterface,
 * initializes it on first use, and asks it for the tag. The driver reuses devices and tags, so
 * descriptors with the same access path and item name share one physical tag.
 */
package com.ab.gti.opc;

import com.ab.gti.DeviceDriver;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.PhysicalTagDescriptor;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OPCPhysicalTagDescriptor extends PhysicalTagDescriptor
{
  private String itemName=null; // mandatory
  private String accessPath=null; // optional

  public OPCPhysicalTagDescriptor(String itemName, String accessPath)
  {
    this.itemName=itemName;
    this.accessPath=accessPath;
  }

  public static OPCPhysicalTagDescriptor fromXML(Element el) throws Exception
  {
    NodeList nl=el.getElementsByTagName("parameters");
    // Exactly one parameters element must exist anywhere below el. getAttribute returns "" for a
    // missing attribute, and the code stores that as null.
    if(nl==null || nl.getLength()!=1)
    {
      throw new com.ab.gti.GenericTagInterfaceException(new StringBuilder("Parsing 'parameters' element failed in:\n").append(el.toString()).toString());
    }
    Element elPar=(Element)nl.item(0);
    String itemName=elPar.getAttribute("itemName");
    if(itemName.equals("")) itemName=null;
    String accessPath=elPar.getAttribute("accessPath");
    if(accessPath.equals("")) accessPath=null;
    return new OPCPhysicalTagDescriptor(itemName, accessPath);
  }

  public StringBuilder toXML()
  {
    StringBuilder xml=new StringBuilder();
    xml.append("<physicalTag descriptorClass=\"");
    xml.append(this.getClass().getName());
    xml.append("\">\n");
    xml.append("<parameters itemName=\"");
    xml.append(itemName);
    xml.append("\"");
    // The accessPath attribute is left out when the path is null, which fromXML reads back as
    // null.
    if(accessPath!=null)
    {
      xml.append(" accessPath=\"");
      xml.append(accessPath);
      xml.append("\"");
    }
    xml.append("/>\n");
    xml.append("</physicalTag>");
    return xml;
  }

  public String getItemName()
  {
    return itemName;
  }

  public String getAccessPath()
  {
    return accessPath;
  }

  @Override
  public com.ab.gti.PhysicalTag createPhysicalTag(GenericTagInterface gti) throws Exception
  {
    // The driver is registered under its class name, so later descriptors find the one created
    // here.
    DeviceDriver driver=gti.getDriver(OPCDeviceDriver.class.getName());
    if(driver==null)
    {
      driver=gti.initDriver(OPCDeviceDriver.class.getName(), null);        
    }
    return ((OPCDeviceDriver)driver).createPhysicalTag(this);
  }

  /**
   * For example, access path "PLC1" and item "Tank.Level" give "(PLC1)Tank.Level". Without a path
   * the result is just the item name.
   */
  public String getInfo()
  {
    if(accessPath==null)
      return itemName;
    else
      return new StringBuilder("(").append(accessPath).append(")").append(itemName).toString();
  }

}
