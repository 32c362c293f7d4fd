/*
 * Manages JUCS devices keyed by CIP node URL. It builds a CIP system from a config file or a
 * default config, may start a server that receives tag value changes from remote nodes, and
 * creates devices on demand, connecting each one before it is registered. Physical tags are
 * created either one at a time from a descriptor or in bulk from a remote node's table, where each
 * becomes a GTI tag with a listener attached. Incoming change messages are routed by node URL and
 * top-level tag name to the physical tag's pushValue. Disconnecting removes the listener and, once
 * a device has no physical tags left, disconnects the device and drops it from the map.
 */
package com.ab.gti.jucs;

import com.ab.cip.CipBuilder;
import com.ab.cip.CipSystem;
import com.ab.gti.Device;
import com.ab.gti.DeviceDriver;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagList;
import com.ab.gti.TagValueChangeListener;
import com.ab.gti.jucs.cip.DefaultCipConfig;
import com.ab.logix.tags.Tag;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class JUCSDeviceDriver extends DeviceDriver
{
   /**
    * Receives value changes from the tag value server and routes them by node URL to the device,
    * then by top-level name to its physical tag; messages for unknown devices or tags are reported
    * and dropped.
    */
   private class ServerListener implements TagValueServerListener 
   {
      @Override
      public void tagValueChanged(String cipNodeUrl, String tagName, Object value)
      {
         JUCSDevice device = (JUCSDevice)devices.get(cipNodeUrl);
         if (device == null)
         {
            System.err.println("CIP message from device at " + cipNodeUrl +
            		    " about tag value change received but" +
            		    " such device is unknown!");
            return;
         }
         String topLevelName = JUCSPhysicalTag.getTopLevelName(tagName);
         JUCSPhysicalTag physicalTag = (JUCSPhysicalTag)device.getPhysicalTag(topLevelName);
         if (physicalTag == null)
         {
            System.err.println("CIP message from device at " + cipNodeUrl +
	                    " about tag value change received but" +
	                    " tag of name " + topLevelName + " not defined in this device!");
            return;
         }
         // A change to the whole tag is pushed directly; a change to a member or element, whose
         // name differs from its top-level part, is first merged into the stored value.
         if (topLevelName.equals(tagName))
         {
            physicalTag.pushValue(value);
            return;
         }
         // The stored value is passed to updateValue with the full name and new value, and the
         // same object is pushed afterwards, even if updateValue threw.
         Object oldValue = physicalTag.getValue();
         try
         {
            physicalTag.updateValue(oldValue, tagName, value);
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         physicalTag.pushValue(oldValue);
      }      
   }
   
   public CipSystem cipSystem;
   private TagValueServer server = null;
   private ServerListener serverListener; 
   
   public JUCSDeviceDriver(Object parameters) throws Exception     
   {
      Hashtable cipConfig = null;
      // A non-null parameter is taken as the path of a CIP config file; null falls back to the
      // built-in default config.
      if (parameters != null)
      {
         cipConfig = CipBuilder.loadEnvironment((String)parameters);
      }
      else
      {
         cipConfig = DefaultCipConfig.get();
      }
      cipSystem = CipBuilder.createCipSystem(cipConfig);
      // The server starts only when the config has a localCipNodeUrl entry; without it no change
      // messages are received.
      Object serverUrl = cipConfig.get("localCipNodeUrl");
      if (serverUrl != null)
      {
         try
         {
            startServer(serverUrl.toString());
         }
         catch (Exception e)
         {
            throw new GenericTagInterfaceException("Initialization of JUCSDeviceDriver failed: " +
	                 "check if 'localCipNodeUrl=" +
	                 serverUrl.toString() + "' entry in CIP config file contains IP address of this " +
	                 "host and/or port is not in use");
         }
      }
   }
   
   public static DeviceDriver init(Object parameters) throws Exception
   {
      // Only null or a String is accepted, matching the cast in the constructor.
      if (parameters == null || parameters instanceof String)
      {
         return new JUCSDeviceDriver(parameters);
      }
      else
      {
         throw new GenericTagInterfaceException("Initialization of JUCSDeviceDrver failed: " +
            "parameter must  be string containing CIP config file path");
      }
   }
   
   @Override
   public void close(Object parameters) throws Exception
   {
      stopServer();
      for (Device device  : devices.values())
      {
         device.setPolled(0L);
         device.disconnect();
      }
   }
   
   public void startServer(String cipServerUrl) throws Exception
   {
      // Calling this again while a server exists does nothing, so at most one server and one
      // listener are created.
      if (server == null)
      {
         server = new TagValueServer();
         server.start(cipSystem, cipServerUrl);
         serverListener = new ServerListener();
         server.addListener(serverListener);
      }
   }
   
   public void stopServer() throws Exception
   {
      if (server != null) server.stop();
   }
   
   public CipSystem getCipSystem()
   {
      return cipSystem;
   }
   
   public JUCSPhysicalTag createPhysicalTag(JUCSPhysicalTagDescriptor descriptor)
   throws Exception
   {
      String url = descriptor.getcipNodeURL();
      JUCSDevice device = (JUCSDevice)devices.get(url);
      // The first time a URL is seen, a device is created and connected; if connect fails it
      // throws before the device is registered, so a later call tries again.
      if (device == null) device = addDevice(url); 
      JUCSPhysicalTag physicalTag =
         (JUCSPhysicalTag)device.getPhysicalTag(descriptor.getTagName());
      if (physicalTag == null) // references existing JUCS tag via new GTI tag
      {
         Tag logixTagProxy = device.getLogixTagProxy(descriptor.getTagName());
         if (logixTagProxy == null)
         {
            throw new GenericTagInterfaceException("Creation of physical tag failed (" +
                  "tag of name " + descriptor.getTagName() +
                  " does not exist in data table of CIP device at " +
                  descriptor.getcipNodeURL());
         }
         physicalTag = new JUCSPhysicalTag(logixTagProxy, device);
         device.addPhysicalTag(physicalTag.getID(), physicalTag);
      }
      return physicalTag;
   }
   
   private JUCSDevice addDevice(String cipNodeUrl) throws Exception
   {
      JUCSDevice device = new JUCSDevice(cipNodeUrl, this);
      device.connect();
      devices.put(cipNodeUrl, device);
      return device;
   }
   
   public TagList connectToRemoteJUCS(String url, TagValueChangeListener listener,
      GenericTagInterface gti) throws Exception
   {
      JUCSDevice device = (JUCSDevice)devices.get(url);
      if (device == null) device = addDevice(url); 
      TagList tagList = new TagList();
      // Every member of the remote table is visited; members whose value cannot be built are
      // skipped and get no descriptor.
      Iterator it = device.getDataTableIterator();
      Object tagVal = null;
      while (it.hasNext())
      {
         Tag logixTagProxy = (Tag)it.next();
         try
         {
            tagVal = JUCSPhysicalTag.createValueFromLogixTag(logixTagProxy);
         }
         catch (Exception e)
         {
            continue; // skip tags whose value cannot be created
         }
         JUCSPhysicalTag physicalTag = new JUCSPhysicalTag(logixTagProxy,
            device, tagVal);
         String tagName = logixTagProxy.getName();
         // A name the GTI already knows gets the node URL appended, e.g. table tag Speed from node
         // U becomes Speed@U when a tag named Speed exists, while the physical descriptor keeps
         // the plain table name.
         if (gti.getTagDescriptor(tagName) != null) tagName += "@" + url;
         TagDescriptor tagDescriptor = new TagDescriptor(tagName,
            GenericTagInterface.getDataType(tagVal), -1, null,
            GenericTagInterface.getArraySize(tagVal));
         tagDescriptor.setPhysicalTagDescriptor(
            new JUCSPhysicalTagDescriptor(logixTagProxy.getName(), url)
         );
         com.ab.gti.Tag tag = new com.ab.gti.Tag(tagDescriptor, gti);
         // The value built above is reused, so linking does not read the tag again.
         tag.linkWithPhysicalTagNoRead(physicalTag);
         tag.addListener(listener);
         tagList.addLast(tagDescriptor);
         device.addPhysicalTag(physicalTag.getID(), physicalTag);
         gti.addTag(tag);
      }
      // The returned list holds the descriptors of the added tags, in the table's iteration order.
      return tagList;
   }
   
   public void disconnectFromRemoteJUCS(String address, TagValueChangeListener listener,
      GenericTagInterface gti) throws Exception
   {
      JUCSDevice device = (JUCSDevice)devices.get(address);
      if (device == null)
         throw new GenericTagInterfaceException("CIP device at " + address +
         " was not connected");
      // Tags are collected first and removed from the GTI only after the loop over the device's
      // physical tags has finished.
      ArrayList<com.ab.gti.Tag> tagsToRemove = new ArrayList<com.ab.gti.Tag>();
      Set<String> keys = device.getPhysicalTagsIterator();
      for (String key : keys)
      {
         PhysicalTag physicalTag = device.getPhysicalTag(key);
         Iterator<com.ab.gti.Tag> it = physicalTag.getReferencedTagsIterator();
         while (it.hasNext())
         {
            com.ab.gti.Tag tag = it.next();
            tag.removeListener(listener);
            // A tag is removed only once no listener is left on it, so a tag that still has other
            // listeners stays in the GTI.
            if (!tag.hasListeners()) tagsToRemove.add(tag);
         }
      }
      for (com.ab.gti.Tag tagR : tagsToRemove)
      {
         gti.removeTag(tagR.getName());
      }
      // disconnect from the device once no physical tags remain
      keys = device.getPhysicalTagsIterator();
      if (keys.isEmpty())
      {
	 device.disconnect();
	 devices.remove(address);
      }
   }
}
