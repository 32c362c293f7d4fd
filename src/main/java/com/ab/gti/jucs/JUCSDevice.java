/*
 * Represents one remote CIP node used by the JUCS driver: connect retries the node proxy obtained
 * from the driver's CIP system, then loads the controller's tag table, which the lookup and
 * iteration methods read from. The four synchronized read and write methods send each tag access
 * through this device's monitor, so accesses to one device run one at a time. connect must succeed
 * before the table methods are used, because dataTable stays null until then.
 */
package com.ab.gti.jucs;

import com.ab.cip.NodeProxy;
import com.ab.gti.Device;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.logix.tags.Tag;
import com.ab.logix.tags.TagNotFoundException;
import com.ab.logix.tags.Tags;

import java.util.Iterator;

public class JUCSDevice extends Device
{
   /**
    * Controller tag table, set only at the end of a successful connect.
    */
   private Tag dataTable;
   private NodeProxy nodeProxy;
   
   public static int RECONNECT_PERIOD = 1000; // milliseconds
   public static int RECONNECT_MAXATTEMPTS = 10;
   
   public JUCSDevice(String CIPNodeURL, JUCSDeviceDriver driver)
   {
      super(CIPNodeURL);
      this.driver = driver;
   }
   
   @Override
   public void connect() throws Exception
   {
      nodeProxy = ((JUCSDeviceDriver)driver).getCipSystem().getRemoteNode(address);
      boolean connected = false;
      int noOfAttempts = 0;
      Exception ex = null;
      while (!connected)
      {
         try
         {
            nodeProxy.connect();
            connected = true;
         }
         catch (Exception e)
         {
            ex = e;
            System.err.println("cannot connect to JUCS device " + address +
               ", retrying...");
            noOfAttempts++;
         }
         // The counter grows only on failures, so with the default settings the loop gives up
         // after the eleventh failed attempt, waiting RECONNECT_PERIOD milliseconds between tries.
         if (noOfAttempts > RECONNECT_MAXATTEMPTS) break;
         try
         {
            Thread.sleep(RECONNECT_PERIOD);
         }
         catch (InterruptedException e)
         {
            // An interrupt ends the retries at once and becomes the cause of the exception thrown
            // below.
            ex = e;
            break;
         }
      }
      if (!connected) throw new GenericTagInterfaceException(ex);
      dataTable = Tags.getLogixControllerTags(nodeProxy);
   }
   
   @Override
   public void disconnect() throws Exception
   {
      nodeProxy.disconnect();
      physicalTags.clear();
   }
   
   public Tag getLogixTagProxy(String tagName)
   {
      Tag result = null;
      try
      {
         result = dataTable.getMember(tagName);
      }
      catch (TagNotFoundException e)
      {}
      
      return result;      
   }
   
   public Iterator getDataTableIterator()
   {
      return dataTable.members();
   }
   
   public synchronized Object readSynchronized(JUCSPhysicalTag tag) throws Exception
   {
      return tag.readSynchronized();
   }
   
   public synchronized Object readAtSynchronized(JUCSPhysicalTag tag, int index) throws Exception
   {
      return tag.readAtSynchronized(index);
   }
   
   public synchronized void writeSynchronized(JUCSPhysicalTag tag, Object value) throws Exception
   {
      tag.writeSynchronized(value);
   }
   
   public synchronized void writeAtSynchronized(JUCSPhysicalTag tag, Object value, int index) throws Exception
   {
      tag.writeAtSynchronized(value, index);
   }
}
