package com.ab.gti.remote;

import com.ab.gti.Device;
import com.ab.gti.DeviceDriver;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.Tag;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagList;
import com.ab.gti.TagValueChangeListener;

import java.util.Iterator;

/**
 * One RemoteGtiDevice per url text "host:port", shared by all physical tags that name it.
 */
public class RemoteGtiDeviceDriver extends DeviceDriver {

  /**
   * Called through GenericTagInterface.initDriver; the parameters are not used.
   */
  public static DeviceDriver init(Object parameters) {
    return new RemoteGtiDeviceDriver();
  }

  /**
   * Create RemoteGtiPhysicalTag based on physical tag descriptor.
   * Add its device if it doesn't exist yet.
   * @throws Exception if physical tag descriptor URL is wrongly formatted
   */
  public RemoteGtiPhysicalTag createPhysicalTag(RemoteGtiPhysicalTagDescriptor descriptor) throws Exception {
    String url = descriptor.getUrl();
    RemoteGtiDevice device = (RemoteGtiDevice)devices.get(url);
    if (device == null) {
      // add the new device and connect it to its server
      device = addDevice(descriptor.getTagName(), url);
    }
    // A remote tag gets a single physical tag, shared by every local tag that refers to it.
    RemoteGtiPhysicalTag physicalTag = (RemoteGtiPhysicalTag) device.getPhysicalTag(descriptor.getTagName());
    if (physicalTag == null) {
      // look up the remote tag descriptor; the remote GTI must have a tag of this name
      TagDescriptor remoteTagDescriptor = device.getTagDescriptor(descriptor.getTagName());
      if (remoteTagDescriptor == null) {
        throw new GenericTagInterfaceException("Creation of physical tag failed (tag of name " +
                                               descriptor.getTagName() +
                                               " does not exist in remote GTI's data table at " +
                                               descriptor.getUrl());
      }
      physicalTag = new RemoteGtiPhysicalTag(remoteTagDescriptor, device);
      device.addPhysicalTag(physicalTag.getID(), physicalTag);
    }
    return physicalTag;
  }

  /**
   * Add device to set of devices and create a connection to the host
   * @param url string in format "address:port"
   */
  private RemoteGtiDevice addDevice(String tagName, String url) throws Exception {
    String host;
    int port;
    try {
       // Split at the first ':'. Example: "gti:4000" gives host "gti" and port 4000. Without a
       // colon, indexOf returns -1 and substring throws, which is reported as a format error.
       host = url.substring(0, url.indexOf(':'));
    } catch (Exception e) {
      throw new GenericTagInterfaceException("Url " + url + " for RemoteGtiPhysicalTag " +
                                             tagName + " must be in format address:port");
    }
    try {
      port = Integer.parseInt(url.substring(url.indexOf(':')+1));
    } catch (Exception e) {
      throw new GenericTagInterfaceException("Url " + url + " for RemoteGtiPhysicalTag " +
                                             tagName + " must be in format address:port");
    }
    RemoteGtiDevice device = new RemoteGtiDevice(host, port);
    // Connecting before put means a failed connect throws and leaves no entry, so a later call
    // tries again.
    device.connect(); // blocks until connected
    devices.put(url, device);
    return device;
  }

  /**
   * @param parameters not used in this version of close() method
   */
  public void close(Object parameters) throws Exception {
    // every device is disconnected; the first failure is thrown afterwards
    Exception failure = null;
    for (Device device : devices.values()) {
      try {
        device.disconnect();
      } catch (Exception e) {
        if (failure == null) {
          failure = e;
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }

  /**
   * Connect to remote GTI instance. Copy remote GTI's tags to local GTI instance.
   */
  public TagList connectToRemoteGTI(String url, TagValueChangeListener listener, GenericTagInterface gti)
    throws Exception {

    // connect to the server
    RemoteGtiDevice device = (RemoteGtiDevice) devices.get(url);
    if (device == null) {
      // add the new device and connect it to its server
      device = addDevice("", url);
    }

    // read tag list from the server
    TagList remoteTagList = device.getTagDescriptors();
    TagList tagList = new TagList();

    // copy remote tags to local tag list, add tag name suffix to any tag name that already exists
    for (Iterator iterator = remoteTagList.iterator(); iterator.hasNext();) {
      TagDescriptor remoteTagDescriptor = (TagDescriptor) iterator.next();
      String tagName = remoteTagDescriptor.getName();
      if (gti.getTagDescriptor(tagName) != null) {
        // Example: remote "temp", when "temp" already exists locally, becomes "temp@gti:4000". The
        // physical tag descriptor still uses the remote name.
        tagName = tagName + "@" + url;
      }
      TagDescriptor tagDescriptor = new TagDescriptor(tagName, remoteTagDescriptor.getDataType(),
                                                      remoteTagDescriptor.getBitPosition(),
                                                      remoteTagDescriptor.getBitSet(),
                                                      remoteTagDescriptor.getArraySize());
      tagDescriptor.setPhysicalTagDescriptor(
          new RemoteGtiPhysicalTagDescriptor(remoteTagDescriptor.getName(), url));
      // create remote physical tag, unless a tag file has already made it (its tags keep it)
      RemoteGtiPhysicalTag physicalTag = (RemoteGtiPhysicalTag) device.getPhysicalTag(remoteTagDescriptor.getName());
      if (physicalTag == null) {
        physicalTag = new RemoteGtiPhysicalTag(remoteTagDescriptor, device);
      }
      // create local tag linked with the physical tag
      Tag tag = new Tag(tagDescriptor, gti);
      tag.linkWithPhysicalTag(physicalTag);
      tag.addListener(listener);
      // add to tag list returned from this method
      tagList.addLast(tagDescriptor);
      // add physical tag to device
      device.addPhysicalTag(physicalTag.getID(),physicalTag);
      // add tag to local gti
      gti.addTag(tag);
    }

    return tagList;
  }

}
