/*
 * Keeps a tag's value in the inherited value field. write and writeAt store a Tag.cloneValue of
 * their argument, read returns the field, and readAt indexes it as an array by reflection.
 * matchDataTypes replaces the value with the default for the descriptor.
 */
package com.ab.gti.memory;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.PhysicalTag;
import com.ab.gti.Tag;
import com.ab.gti.TagDescriptor;

import java.lang.reflect.Array;

public class MemoryPhysicalTag extends PhysicalTag
{
  private String ID=null;
  /**
   * Counts constructions, so the IDs run memTag0, memTag1 and so on.
   */
  private static int idCount=0;

  public MemoryPhysicalTag()
  { 
    ID=new StringBuilder("memTag").append(idCount).toString();
    idCount++;
  }

  public Object read() throws Exception
  {
    return value;
  }

  public Object readAt(int index) throws Exception
  {
    return Array.get(value, index);
  }

  public void write(Object value) throws Exception
  {
    this.value=Tag.cloneValue(value);
  }

  public void writeAt(Object value, int index) throws Exception
  {
    Array.set(this.value, index, Tag.cloneValue(value));
  }


  @Override
  public void matchDataTypes(TagDescriptor tagDescriptor) throws Exception
  {
    // set new default value corresponding to tagDescriptor
    value=GenericTagInterface.createDefaultTagValue(tagDescriptor);
  }

  @Override
  public String getID()
  {
    return ID;
  }

}
