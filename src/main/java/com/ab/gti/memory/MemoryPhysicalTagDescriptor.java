/*
 * Creates a new MemoryPhysicalTag on each createPhysicalTag call, so separate calls never share
 * storage. The XML form is one empty physicalTag element naming the class, and fromXML ignores the
 * element's content.
 */
package com.ab.gti.memory;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.PhysicalTag;
import com.ab.gti.PhysicalTagDescriptor;

import org.w3c.dom.Element;

/**
 * Used to store the tag data in GTI server memory.
 */
public class MemoryPhysicalTagDescriptor extends PhysicalTagDescriptor
{
  public MemoryPhysicalTagDescriptor()
  {
  }

  @Override
  public PhysicalTag createPhysicalTag(GenericTagInterface gti)
  {
    return new MemoryPhysicalTag();
  }

  public static MemoryPhysicalTagDescriptor fromXML(Element el)
  {
    return new MemoryPhysicalTagDescriptor();
  }

  /**
   * toXML and toXMLDefault emit the same line, <physicalTag
   * descriptorClass="com.ab.gti.memory.MemoryPhysicalTagDescriptor"/>. toXML uses the runtime
   * class, so a subclass writes its own name.
   */
  public StringBuilder toXML()
  {
    StringBuilder xml=new StringBuilder("<physicalTag descriptorClass=\"");
    xml.append(this.getClass().getName());
    xml.append("\"/>\n");
    return xml;
  }

  public static String toXMLDefault()
  {
    StringBuilder xml=new StringBuilder("<physicalTag descriptorClass=\"");
    xml.append(MemoryPhysicalTagDescriptor.class.getName());
    xml.append("\"/>\n");
    return xml.toString();
  }

  /**
   * Returns a fixed label with no per-tag detail.
   */
  public String getInfo()
  {
    return "@mem";
  }

}
