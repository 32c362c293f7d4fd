/*
 * Joins TagValueClass with CipClassImpl and adds a getter for the one instance.
 */
package com.ab.gti.jucs.cip;

import com.ab.cip.objlib.CipClassImpl;

public interface TagValueClassImpl extends TagValueClass, CipClassImpl
{
  public TagValueInstanceImpl getInstance();
}
