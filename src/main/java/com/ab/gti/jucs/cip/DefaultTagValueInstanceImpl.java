/*
 * Receives tag values pushed in service requests and passes each one to a TagValueServer.
 * handleServiceRequest sends only SRV_SEND_MESSAGE to handleMessage and answers any other code
 * with error status 8. handleMessage reads, in order, a 4-byte type code, a value of that type and
 * a padded tag string, splits the string at '@', then calls tagValueChanged and answers OK. Any
 * exception on that path yields error status 1. The object exposes no readable attributes.
 */
package com.ab.gti.jucs.cip;

import com.ab.cip.CipSystem;
import com.ab.cip.EPath;
import com.ab.cip.ServerServiceRequest;
import com.ab.cip.ServiceResponse;
import com.ab.cip.UnsupportedAttributeException;
import com.ab.cip.objlib.spi.DefaultCipObjectImpl;
import com.ab.gti.jucs.TagValueServer;
import com.ab.io.ByteBuffer;

import java.io.IOException;

public class DefaultTagValueInstanceImpl extends DefaultCipObjectImpl implements TagValueInstance
{
  /**
   * These are the type codes matched against the first int of a message body.
   */
  public static byte BOOL_DATATYPE = 0;
  public static byte SINT_DATATYPE = 1;
  public static byte INT_DATATYPE = 2;
  public static byte DINT_DATATYPE = 3;
  public static byte LINT_DATATYPE = 4;
  public static byte FLOAT_DATATYPE = 5;
  public static byte STRING_DATATYPE = 6;

  private TagValueServer server;

  public DefaultTagValueInstanceImpl(CipSystem parent, TagValueServer server) throws IOException
  {
    super(parent);
    this.server=server;
  }

  private ServiceResponse handleMessage(ServerServiceRequest serverServiceRequest, EPath remainingIoi)
  {
    ServiceResponse result=null;
    ByteBuffer data = serverServiceRequest.getServiceRequest().getData();
    try
    {
      // These reads must follow the message layout. Reading the string before the value would
      // misalign every later field.
      int dataType=data.getInt();
      // The value may be null, from an unknown type code or a BOOL outside 0 and 1, and it is
      // still passed on. An unknown code consumes no value bytes, so the string read starts where
      // the value would have been.
      Object value=readSingleValue(data, dataType, false);
      String s=getString(data);
      String logixTagName=null;
      String remoteCipNodeUrl=null;
      // For "Tank1@node" the tag name is "Tank1" and the URL is "node". With no '@' the URL stays
      // null. A null string from a negative length makes indexOf throw, which ends in error status
      // 1.
      int index=s.indexOf('@');
      if(index!=-1)
      {
        logixTagName=s.substring(0, index);
        remoteCipNodeUrl=s.substring(index+1, s.length());
      }
      else
      {
        logixTagName=s;
      }

      // Any bytes left after the string are consumed and dropped, so the buffer ends empty.
      if(data.hasRemaining())
      {
        int remaining=data.remaining();
        for(int i=0; i<remaining; i++)
        {
          data.get();
        }
      }
      server.tagValueChanged(remoteCipNodeUrl, logixTagName, value);
      
      result=serverServiceRequest.createOkResponse(null);
    }
    catch(Exception e)
    {
      System.err.println("genericTagInterface error: parsing message from Logix controller failed!");  
      e.printStackTrace();
      result=serverServiceRequest.createErrorResponse((byte)1);
    }    
    return result;
  }

  /**
   * Each branch reads exactly its value's bytes, so the string read that follows stays aligned.
   * SINT and INT arrive as 4-byte ints and are narrowed: 300 becomes byte 44, and 70000 becomes
   * short 4464. LINT arrives as 8 bytes and gives a Long. A BOOL other than 0 or 1, or a code
   * with no branch here, returns null.
   */
  private Object readSingleValue(ByteBuffer data, int dataType, boolean inArray)
  {
    Object result=null;
    if(dataType==BOOL_DATATYPE)
    {
      int val=data.getInt();
      if(val==0) result=new Boolean(false);
      else if(val==1) result=new Boolean(true);
    }
    else if(dataType==SINT_DATATYPE)
    {
      result=new Byte((byte)data.getInt());
    }
    else if(dataType==INT_DATATYPE)
    {
      result=new Short((short)data.getInt());      
    }
    else if(dataType==DINT_DATATYPE)
    {
      result=new Integer(data.getInt());
    }
    else if(dataType==LINT_DATATYPE)
    {
      result=new Long(data.getLong());
    }
    else if(dataType==FLOAT_DATATYPE)
    {
      result=new Float(data.getFloat());
    }
    else if(dataType==STRING_DATATYPE)
    {
      result=getString(data);
    }
    return result;
  }

  /**
   * No single attribute can be read: every id throws. The supported-id list below is empty to
   * match.
   */
  public ByteBuffer getRawAttributeSingle(short attributeId) throws UnsupportedAttributeException
  {
    throw new UnsupportedAttributeException(attributeId);
  }


  protected short[] getAttributesAllSupportedIds()
  {
    short result[]=new short[0];
    return result;
  }

  public ServiceResponse handleServiceRequest(ServerServiceRequest serverServiceRequest, EPath remainingIoi)
  {
    // Error status 8 is the default reply. Only SRV_SEND_MESSAGE gets a different answer.
    ServiceResponse result=serverServiceRequest.createErrorResponse((byte)8);
    byte serviceCode=serverServiceRequest.getServiceRequest().getServiceCode();
    if(serviceCode==SRV_SEND_MESSAGE)
    {
      return handleMessage(serverServiceRequest, remainingIoi);
    }
    return result;
  }

  private String getString(ByteBuffer bb)
  {
    // Reads a 4-byte length, then a fixed 82-byte field, then 2 more bytes. For any length from 0
    // to 82 that is 88 bytes. Only the first len bytes become the string, decoded with the
    // platform default charset. A length of 0 gives "", a negative one gives null, and one above
    // 82 throws ArrayIndexOutOfBoundsException.
    int len=bb.getInt();
    byte []array=new byte[82];
    bb.get(array);
    byte []validArray=null;
    String result=null;
    if(len>0)
    {
      validArray=new byte[len];
      for(int i=0; i<validArray.length; i++)
      {
        validArray[i]=array[i];
      }
      result=new String(validArray);
    }
    else if(len==0)
    {
      result=new String("");
    }
    // skip terminating zeroes
    for(int j=0; j<2; j++)
    {
      bb.get();
    }
    return result;
  }

}
