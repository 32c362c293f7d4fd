/*
 * Declares an instance path, formed by appending TagValueClass.ID and then 1 to the empty path,
 * plus service codes and message constants. DefaultTagValueInstanceImpl dispatches on
 * SRV_SEND_MESSAGE.
 */
package com.ab.gti.jucs.cip;

import com.ab.cip.EPath;
import com.ab.cip.objlib.CipObject;

public interface TagValueInstance extends CipObject
{
  public static final EPath IOI=EPath.EMPTY.appendLogical((byte)0, TagValueClass.ID).appendLogical((byte)4, 1);

  public static final byte SRV_SEND_MESSAGE = 0x63;
  public static final byte SRV_SEND_CONFIG = 0x66;  

  public static final int INIT_AC_REQ=0x3E9;
  public static final int INIT_AC_RSP=0x3EA;
  public static final int ADD_PATH_REQ=0x3EB;
  public static final int ADD_PATH_RSP=0x3EC;
}
