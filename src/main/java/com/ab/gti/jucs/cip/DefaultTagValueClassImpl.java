/*
 * Wraps one DefaultTagValueInstanceImpl, built for the given server, in a single-instance class
 * object. getInstance asks the base class for instance number 1 and casts it.
 */
package com.ab.gti.jucs.cip;

import com.ab.cip.CipSystem;
import com.ab.cip.objlib.spi.SingleInstanceClassImpl;
import com.ab.gti.jucs.TagValueServer;

import java.io.IOException;

public class DefaultTagValueClassImpl extends SingleInstanceClassImpl implements TagValueClassImpl
{

  public DefaultTagValueClassImpl(CipSystem parent, TagValueServer server) throws IOException
  {
    super(parent, new DefaultTagValueInstanceImpl(parent, server));
  }

  public TagValueInstanceImpl getInstance()
  {
    return (TagValueInstanceImpl)getInstanceImpl(1);
  }

}
