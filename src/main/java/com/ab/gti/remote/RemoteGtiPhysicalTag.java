package com.ab.gti.remote;

import com.ab.gti.DefaultTagValueImpl;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.Tag;
import com.ab.gti.TagDescriptor;

import java.lang.reflect.Array;

/**
 * Represents the local mirror of a remote GTI's tag.
 * It can read the value from its device and it's value can be changed with
 * pushValue() by request from server (with client's
 * checkReferencedTagListeners() calling subscription request to the server)
 */
public class RemoteGtiPhysicalTag extends PhysicalTag {

  private RemoteGtiDevice device;
  private TagDescriptor remoteTagDescriptor;
  /**
   * Tracks whether a subscribe was sent, so register and deregister go out once per change.
   * subscribeForTagValueChanges resets it after a reconnect.
   */
  protected boolean subscribed; // is listener set for this tag? it will be subscribed

  public RemoteGtiPhysicalTag(TagDescriptor remoteTagDescriptor, RemoteGtiDevice device) {
    this.remoteTagDescriptor = remoteTagDescriptor;
    this.device = device;
    this.subscribed = false;
  }

  public String getID() {
    // The remote tag name: the key in the device's physicalTags and the tagName in server
    // messages.
    return remoteTagDescriptor.getName();
  }

  /**
   * Check whether the local tag's data type matches the local physical tag's data type.
   * If it does then also create the correspondent default value.
   * @throws Exception if data types or array size don't match.
   */
  public void matchDataTypes(TagDescriptor tagDescriptor) throws Exception {
    // Array size and data type must both equal the remote descriptor's. The default value is
    // created only when both match, so on mismatch value is left unchanged.
    if (tagDescriptor.getArraySize() != remoteTagDescriptor.getArraySize()) {
      throw new GenericTagInterfaceException("array size " + tagDescriptor.getArraySize() +
                                             " of tag " + tagDescriptor.getName() +
                                             " does not match remote physical tag " +
                                             remoteTagDescriptor.getName() +
                                             " array size " + remoteTagDescriptor.getArraySize());
    }
    if (!tagDescriptor.getDataType().equals(remoteTagDescriptor.getDataType())) {
      throw new GenericTagInterfaceException("tag data type " + tagDescriptor.getDataType() +
                                             " does not match remote physical tag " +
                                             remoteTagDescriptor.getName() + " data type " +
                                             remoteTagDescriptor.getDataType());
    }
    // create correspondent default value
    value = GenericTagInterface.createDefaultTagValue(tagDescriptor);
  }

  public Object read() throws Exception {
    // ask GTI server for value
    Object val = device.readTag(remoteTagDescriptor.getName(), 0);
    // Standard tag values are kept as received. Others are parsed from text, with the current
    // value giving the target type.
    if (DefaultTagValueImpl.isInstanceOf(val)) {
      value = val;
    } else {
      // we should never get here unless we've implemented a non-standard generic tag value
      value = GenericTagInterface.convertStringToObject(value, val.toString());
    }
    return value;
  }

  public Object readAt(int index) throws Exception {
    // ask GTI server for value
    Object val = device.readTag(remoteTagDescriptor.getName(), index);
    Object valueAtIndex = null;
    if (DefaultTagValueImpl.isInstanceOf(val)) {
      valueAtIndex = val;
      Array.set(value, index, valueAtIndex);
    } else {
      // We should never get here unless we've implemented a non-standard generic tag value.
      // Also some of the legal data types and their corresponding set methods in
      // tag value implementation are not parallel for every type,
      // that's why we use convertStringToObject on the value at given index.
      valueAtIndex = GenericTagInterface.convertStringToObject(Array.get(value, index), (String)val);
      Array.set(value, index, valueAtIndex);
    }
    return valueAtIndex;
  }

  public void write(Object value) throws Exception {
    // The local value is not changed. It changes only through read or through pushValue from the
    // server.
    String stringValue = RemoteGtiServer.toMessageText(value);
    device.writeTag(remoteTagDescriptor.getName(), 0, stringValue);
  }

  public void writeAt(Object value, int index) throws Exception {
    // value is the element at index.
    String stringValue = RemoteGtiServer.toMessageText(value);
    device.writeTag(remoteTagDescriptor.getName(), index, stringValue);
  }

  /**
   * Check whether any (at least one) of referenced tags has client listeners.
   * The first time a client listener is added, the client will send a request to
   * the server notifying that it wants to be subscribed to value changes of its own. The GTI server will
   * not send changes before receiving this request.
   * The first time all clients listeners leave it will send a server that it doesn't want to be subscribe to value changes.
   * The GTI server will stop sending change notification to the client.
   * This client could still, of course, receive new requests.
   */
  public void checkReferencedTagListeners(Tag tag) {
    boolean externalListeners = false;
    // any referenced tags at this tag present? - are they external or not?
    for (Tag t : referencedTags) {
      if (t.hasListeners()) {
        externalListeners = true;
        break;
      }
    }
    // Messages go out only on a change: subscribe on none→some, unsubscribe on some→none.
    if (externalListeners && !subscribed) {
      // send subscription for change of tag value to server
      device.registerChangeListener(getID());
      subscribed = true;
    }
    // no listeners left while still subscribed?
    if (!externalListeners && subscribed) {
      // remove subscription for change of tag value from server
      device.deregisterChangeListener(getID());
      subscribed = false;
    }
  }

  /**
   * Changes this local physical tag's value with a value
   * received from the server.
   */
  public synchronized void pushValue(Object newValue) {
    if (DefaultTagValueImpl.isInstanceOf(newValue)) {
      value = newValue;
    } else {
      try {
        // On a conversion failure, value is left unchanged and referenced tags are not updated.
        value = GenericTagInterface.convertStringToObject(value, newValue.toString());
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
    updateValueOfReferencedTags();
  }

}
