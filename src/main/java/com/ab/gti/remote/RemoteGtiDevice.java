package com.ab.gti.remote;

import com.ab.gti.Device;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagList;

/**
 * This device will be mirror of the remote GTI instance.
 * It will hold descriptions (TagDescriptors) of all the tags in the remote GTI and corresponding
 * RemoteGtiPhysicalTag devices.
 * RemoteGtiPhysicalTags will hold values of remote GTI tags and represent them locally in the GTI client.
 * A GtiClient object is responsible for all the communication and update of RemoteGtiPhysicalTags.
 */
public class RemoteGtiDevice extends Device {

  // remote GTI host
  private String host;
  private int port;
  private RemoteGtiDeviceDriver driver;
  private TagList tagList;
  private RemoteGtiClient client;

  public RemoteGtiDevice(String host, int port) {
    // construct ID
    super(host + ":" + port);
    this.host = host;
    this.port = port;
    client = new RemoteGtiClient(host, port, this);
    tagList = null;
  }

  /**
   * Connect to the server
   */
  public void connect() throws Exception {
    client.connect();
  }

  /**
   * Disconnect from the server
   */
  public void disconnect() throws Exception {
    client.exit();
  }

  /**
   * Setting the polling period is not allowed for this device
   */
  public void setPolled(long period) {
    // do nothing
  }

  /**
   * @return true every time after the server receiving the list of remote GTI tag descriptors.
   */
  public boolean isInitialized() {
    // tagList is never reset to null, so after a reconnect the device still counts as initialized.
    return tagList != null;
  }

  /**
   * Set the tag descriptors received from the remote GTI
   */
  public void setTagDescriptors(TagList tagList) {
    this.tagList = tagList;
  }

  /**
   * Return all tag descriptors of remote GTI
   * @return all tag descriptors of remote GTI
   */
  public TagList getTagDescriptors() {
    return tagList;
  }

  public TagDescriptor getTagDescriptor(String tagName) {
    // Call only after connect(). Before descriptors arrive, tagList is null and this throws
    // NullPointerException.
    return tagList.getTagDescriptor(tagName);
  }

  /**
   * Read a tag from remote GTI
   */
  public Object readTag(String tagName, int index) throws Exception {
    return client.readRequest(tagName, index);
  }

  /**
   * Write a tag at remote GTI
   */
  public void writeTag(String tagName, int index, String value) throws Exception {
    client.writeRequest(tagName, index, value);
  }

  public void registerChangeListener(String tagName) {
    client.registerListenerRequest(tagName);
  }

  public void deregisterChangeListener(String tagName) {
    client.deregisterListenerRequest(tagName);
  }

  /**
   * Push value to an existing physical tag
   */
  public void pushValue(String tagName, Object value) throws Exception {
    // Physical tags are keyed by remote tag name, which is RemoteGtiPhysicalTag.getID().
    RemoteGtiPhysicalTag physicalTag = (RemoteGtiPhysicalTag)physicalTags.get(tagName);
    if (physicalTag != null)
        physicalTag.pushValue(value);
    else
      throw new GenericTagInterfaceException("physical tag " + tagName + " not found");
  }

  /**
   * Send tag listeners registration request to server, for tags that have
   * external tags listeners
   */
  public void subscribeForTagValueChanges() {
    // Resetting subscribed first forces checkReferencedTagListeners to send the subscription again
    // for every tag that still has listeners.
    for (PhysicalTag physicalTag : physicalTags.values()) {
      ((RemoteGtiPhysicalTag)physicalTag).subscribed = false;
      ((RemoteGtiPhysicalTag)physicalTag).checkReferencedTagListeners(null);
    }
  }

}
