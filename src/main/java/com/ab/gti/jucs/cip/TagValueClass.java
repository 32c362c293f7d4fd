package com.ab.gti.jucs.cip;

import com.ab.cip.EPath;
import com.ab.cip.objlib.CipObject;

public interface TagValueClass extends CipObject
{
  /**
   * 0x3E8 is 1000, the class number that TagValueInstance.IOI also names.
   */
  public static final int ID=0x3E8;
  public static final EPath IOI=EPath.EMPTY.appendLogical((byte)0, ID).appendLogical((byte)4, 0);
}
