/*
 * Binds one item name to an OPCDevice and forwards read, write and type lookups to that device's
 * OPCServer. matchDataTypes maps the server's type string through convertType and throws when it
 * differs from the tag's data type. readAndPushValue reads once and hands the same object to every
 * referenced tag. Indexed reads and writes throw UnsupportedOperationException.
 */
package com.ab.gti.opc;

import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.Tag;
import com.ab.gti.TagDescriptor;

import java.util.ListIterator;

public class OPCPhysicalTag extends PhysicalTag
{
  private String itemName;

  /**
   * Calls need a connected device, because OPCDevice.getServer stays null until connect runs.
   */
  public OPCPhysicalTag(String itemName, OPCDevice device)
  {
    this.itemName=itemName;
    setDevice(device);
  }

  public Object read() throws Exception
  {
    return ((OPCDevice)getDevice()).getServer().read(itemName);
  }

  public void write(Object value) throws Exception
  {
    ((OPCDevice)getDevice()).getServer().write(itemName, value);
  }

  public void matchDataTypes(TagDescriptor tagDescriptor) throws Exception
  {
    String itemType=((OPCDevice)getDevice()).getServer().getItemType(itemName);
    if(!tagDescriptor.getDataType().equals(convertType(itemType)))
    {
      throw new GenericTagInterfaceException("tag data type " + tagDescriptor.getDataType() +
                                             " does not match OPC item " + itemName + " of type " + itemType);
    }
  }

  /**
   * BOOL may appear anywhere in the string, so "BOOL[8]" gives BOOLEAN, while the other types must
   * be prefixes. "DINT" does not reach INT, because startsWith("INT") fails on it. Anything else,
   * such as "LINT", maps to UNSUPPORTED. A null argument throws.
   */
  public static String convertType(String logixDataType)
  {
    String result;
    if(logixDataType.indexOf("BOOL")!=-1)
    {
      result=com.ab.gti.Tag.BOOLEAN;
    }        
    else if(logixDataType.startsWith("SINT"))
    {
      result=com.ab.gti.Tag.BYTE;
    }
    else if(logixDataType.startsWith("INT"))
    {
      result=com.ab.gti.Tag.SHORT;
    }
    else if(logixDataType.startsWith("DINT"))
    {
      result=com.ab.gti.Tag.INT;
    }
    else if(logixDataType.startsWith("REAL"))
    {
      result=com.ab.gti.Tag.FLOAT;
    }
    else if(logixDataType.startsWith("STRING"))
    {
      result=com.ab.gti.Tag.STRING;
    }
    else
    {
      result=com.ab.gti.Tag.UNSUPPORTED;
    }        
    return result;
  }

  @Override
  public String getID()
  {
    return itemName;
  }

  public void readAndPushValue() throws Exception
  {
    // Reads a single time per call, so every attached tag receives the same value.
    Object readValue=read();
    // update attached tags
    for(ListIterator it=referencedTags.listIterator(); it.hasNext(); )
    {
      ((Tag)it.next()).updateValue(readValue);
    }    
  }

  @Override
  public Object readAt(int index) throws Exception
  {
    throw new UnsupportedOperationException("Not supported for OPC.");
  }

  @Override
  public void writeAt(Object value, int index) throws Exception
  {
    throw new UnsupportedOperationException("Not supported for OPC.");
  }

}
