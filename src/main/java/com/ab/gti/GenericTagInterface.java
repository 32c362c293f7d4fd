package com.ab.gti;

import com.ab.gti.jucs.JUCSDeviceDriver;
import com.ab.gti.remote.RemoteGtiDeviceDriver;
import com.ab.gti.remote.RemoteGtiServer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This is generic, low level API for ICP applications. This class offers API for accessing any kind of physical device.
 * It should be used in conjunction with configuration files which describe particular devices. The class is abstracts
 * access to the physical device and offers simple interface for reading/writing and registering change listeners
 * (for events).
 *
 */
public class GenericTagInterface{

	// Hashtable<String, Tag>: tag name to Tag
	private Hashtable tags;
	// set of drivers which have been initialized
	// (there is always one instance of DeviceDriver subclass)
	// Hashtable<String, DeviceDriver>
	private Hashtable initializedDrivers;
  private NotifyListenersThread notifyListenersThread;
  // server for connections of remote GTI instances
  private RemoteGtiServer server;
  /**
   * Listeners for changes to the set of tags, as opposed to value changes. Access is guarded by
   * this object's monitor through the synchronized methods.
   */
  private LinkedList tagChangeListeners;


  /**
   * Constructor for GTI. Sets up a thread (singleton) for event delivery and hashtables
   * for keeping tags and initialized drivers.
   */
	public GenericTagInterface(){
    tags = new Hashtable();
    initializedDrivers = new Hashtable();
    // Each instance starts its own notify thread, including the one made by getInstance. The
    // thread is never marked daemon, so a command-line process keeps running after main returns.
    notifyListenersThread = new NotifyListenersThread();
    notifyListenersThread.start();
    tagChangeListeners = new LinkedList();
	}

  /**
   * Initialize with parameters. Null parameters are ignored.
   * @param xmlFileName - Tag descriptions.
   * @param cipConfigFileName - jUCS device configuration.
   * @param remoteGtiUrl - url of GTI server on remote machine.
   * @param cipUrl - device address specification (for jUCS).
   * @param remoteGtiServerPort - the port of GTI server.
   * @param cipServerUrl - URL at which the CIP server is started.
   * @param showGui - true if GUI is needed, false otherwise.
   * @param listener - listener for changes of tag values.
   * @throws Exception - thrown in case of errors.
   */
  public void init(String xmlFileName, String cipConfigFileName, String remoteGtiUrl, String cipUrl,
                    int remoteGtiServerPort, String cipServerUrl, boolean showGui,
                    TagValueChangeListener listener) throws Exception{
    // The JUCS driver is set up before any tags are created from the XML file, so it is already in
    // initializedDrivers when descriptors turn into tags. A -jucs address alone also triggers
    // this, with a null config file name.
    if (cipConfigFileName != null || cipUrl != null) {
         initDriver(JUCSDeviceDriver.class.getName(), cipConfigFileName);
     }

     if (xmlFileName != null) {
         TagList tagList = TagList.fromFile(xmlFileName);
         addTags(tagList, listener);
     }

     if (remoteGtiUrl != null) {
         connectRemoteGTI(remoteGtiUrl, listener);
     }

     // connectRemoteCIP finds the driver registered above and reuses it instead of creating a
     // second one.
     if (cipUrl != null) {
         connectRemoteCIP(cipUrl, listener);
     }

     // A port of 0 or less means no GTI server is started. 0 is also the default when
     // -gtiServerPort is absent.
     if (remoteGtiServerPort > 0) {
         startRemoteGtiServer(remoteGtiServerPort);
     }

     // startCipServer reuses the JUCS driver if it was initialized above. Otherwise it initializes
     // the driver itself.
     if (cipServerUrl != null) {
         startCipServer(cipServerUrl);
     }

     if (showGui) {
         showGui();
     }

  }

    /**
     * Entry point for command line.
     * @param args - argumets for command line.
     */
    public static void main(String args[]) {
        boolean showHelp = false;
        try {
            GenericTagInterface gti = createInstance(args);
            if (gti == null) {
                showHelp = true;
            }
        } catch(Exception e) {
            System.err.println("Creation of GTI failed: " + e.getMessage());
            e.printStackTrace();
            showHelp = true;
        }

        // Reached both for "-help" and for any creation failure. Both end with exit code 1.
        if (showHelp) {
            System.out.println("Usage: genericTagInterface.gui.GUI [-file fileName.xml]" +
                                  "[-cipConfig cipConfigFile.cfg] [-gtiServerPort 4000] " +
                                  "[-cipServerUrl cip://2:10.70.136.145:4001]" +
                                  "[-remote 203.0.113.15:4000] [-jucs cip://2:203.0.113.14/1:1");
            System.out.println("-file: XML file with tag descriptors (see genericTagInterface.TagDescriptor)");
            System.out.println("-cipConfig: file with CIP configuration (if not used than default config is used)");
            System.out.println("-gtiServerPort: starts server at given port for connections of remote instances of GTI");
            System.out.println("-cipServerUrl: starts server at given URL for receiving CIP messages about tag value changes (URL shoud be of this machine including port on which server will be running");
            System.out.println("-remote: connects to remote instance of GTI running at given URL and port and loads all its tags");
            System.out.println("-jucs: connects to a CIP device at given address and loads its all tags");
            System.exit(1);
        }
    }

    /**
     * Creates an instance of GTI with the given parameters.
     * @param args - the parameters. Possible parameters:
     *                  <li> "-file" - XML file name. Then the value is the tag list file name.
     *                  <li> "-cipConfig" - then the value is JUCS configuration file name.
     *                  <li> "-gtiServerPort" - special GTI port, which is used to connect remote clients.
     *                  <li> "-cipServerUrl" - URL at which the CIP server is started.
     *                  <li> "-remote" - the address of remote GTI.
     *                  <li> "-jucs" - the address of JUCS device.
     *                  <li> "-gui" - show GUI.
     *                  <li> "-help" - no instance is created.
     * @return a new instance of GenericTagInterface, or null for "-help".
     */
    public static GenericTagInterface createInstance(String[] args) throws Exception{
        String fileName = null;
        String cipConfigFileName = null;
        boolean showGui = false;
        int remoteGtiServerPort = 0;
        String cipServerUrl = null;
        String remoteGtiUrl = null;
        String cipUrl = null;

        // An empty argument list is an error. main reports it and then prints the usage text.
        if (args.length == 0)
          throw new GenericTagInterfaceException("no parameters found");

        // Options that take a value do not advance i, so the value is also compared against the
        // option names. Unknown arguments are silently ignored. A repeated option keeps its last
        // value. "-help" returns null wherever it appears, but an option before it with a missing
        // value throws first.
        for(int i=0; i<args.length; i++) {
            if (args[i].equals("-file")) {
                if (i < args.length - 1) {
                  // next parameter is name of file
                  fileName = args[i + 1];
                } else {
                  throw new GenericTagInterfaceException("file name not specified!");
                }
            } else if (args[i].equals("-cipConfig")) {
                if (i < args.length - 1) {
                  // next parameter is name of file
                  cipConfigFileName = args[i + 1];
                } else {
                  throw new GenericTagInterfaceException("Cip config file name not specified!");
                }

            } else if (args[i].equals("-gtiServerPort")) {
                if (i < args.length - 1) {
                  // next parameter is the port
                  try {
                    // Any parse failure, for example "40a0", is reported as a
                    // GenericTagInterfaceException. "0" parses but starts no server.
                    remoteGtiServerPort = Integer.parseInt(args[i + 1]);
                  } catch(Exception e) {
                    throw new GenericTagInterfaceException("Error parsing port value " + args[i + 1]);
                  }
                } else {
                  throw new GenericTagInterfaceException("GTI server port not specified");
                }
            } else if (args[i].equals("-cipServerUrl")) {
                if (i < args.length - 1) {
                  // next parameter is the server URL
                  try {
                    cipServerUrl = args[i + 1];
                  } catch(Exception e) {
                    throw new GenericTagInterfaceException("Error parsing port value " + args[i + 1]);
                  }
                } else {
                  throw new GenericTagInterfaceException("CIP server port not specified");
                }
            } else if (args[i].equals("-gui")) {
                showGui = true;
            } else if (args[i].equals("-help")) {
                return null;
            } else if (args[i].equals("-remote")) {
                if (i < args.length - 1) {
                  // next parameter is the remote GTI url
                  remoteGtiUrl = args[i + 1];
                } else {
                  throw new GenericTagInterfaceException("remote GTI url not specified");
                }
            } else if (args[i].equals("-jucs")) {
                if (i < args.length - 1) {
                  // next parameter is the CIP address
                  cipUrl = args[i + 1];
                } else {
                  throw new GenericTagInterfaceException("CIP address not specified");
                }
            }
        }
        // Tags loaded from the command line get no value-change listener, because null is passed.
        GenericTagInterface gti = new GenericTagInterface();

        gti.init(fileName, cipConfigFileName, remoteGtiUrl, cipUrl,
                remoteGtiServerPort, cipServerUrl, showGui, null);
        return gti;
    }

    /**
     * Registers the given tag. If there is such tag already it's nothing is done:
     * the alraedy registered tag is not replaced. New tag is created from the
     * tag descriptor and this tag is added to the list of tags of this GenericTagInterface.
     * Warning message is printed in case there is tag already registered.
     * @param tagDescriptor - the tag which will be registered.
     */
    public synchronized void addTag(TagDescriptor tagDescriptor,
                                    TagValueChangeListener listener) {
        // try to get tag from tag name
        if (tags.containsKey(tagDescriptor.getName())) {
            // An existing tag is kept and does not receive the new listener. Use
            // addTagSupressWarning to attach a listener to a tag that may already exist.
            System.err.println("GenericTagInterface warning: added tag " +
                               tagDescriptor.getName() + " already exists");
            return;
        }

        Tag tag = null;
        try {
            // If tag creation fails, the error is logged and the method returns without throwing.
            // addTags therefore goes on with the remaining descriptors.
            tag = tagDescriptor.createTag(this);
        } catch(Exception e) {
            System.err.println("Error adding tag " +
                               tagDescriptor.getName() +
                               " to GenericTagInterface: " +
                               e.getMessage());
            e.printStackTrace();
            return;
        }

        tag.addListener(listener);

        tags.put(tag.getName(), tag);

        // Called while holding this object's lock, so TagChangeListeners run synchronously before
        // addTag returns.
        notifyTagChangeListeners();
    }
    
    /**
     * Registers the given tag. This is for creation of tags by yourself (not using tag descriptors).
     * @param tag - the tag to add
     */
    public synchronized void addTag(Tag tag) {
    	// Unlike the descriptor variant, this silently replaces a tag with the same name. The
    	// replaced tag is not disconnected from its physical tag.
    	tags.put(tag.getName(), tag);
    	
    	notifyTagChangeListeners();
    }


    /**
     * Registers the given tag.
     * @param tagDescriptor - the tag which will be registered.
     */
    // no warning if tag exists in the GTI
    public synchronized void addTagSupressWarning(TagDescriptor tagDescriptor,
            TagValueChangeListener listener) {
        // try to get tag from tag name
        Tag tag = (Tag)tags.get(tagDescriptor.getName());
        // An existing tag only gains the listener. Otherwise the tag is created as in addTag.
        if (tag != null) {
            tag.addListener(listener);
        } else {
            addTag(tagDescriptor, listener);
        }
    }

    /**
     * Registers the list of tags.
     * @param tagList - the list of tag which will be registered.
     */
    public synchronized void addTags(TagList tagList,
                                     TagValueChangeListener listener) throws Exception {
        // A null list throws here, while removeTags and deregisterChangeListener treat a null list
        // as nothing to do.
        if (tagList == null) {
            throw new GenericTagInterfaceException("Error adding tags: tagList is null object!");
        }
        ListIterator it = tagList.listIterator();

        // iterate over the tags from tag list
        while(it.hasNext()) {
            TagDescriptor tagDescriptor = (TagDescriptor)it.next();
            addTag(tagDescriptor, listener);
        }
    }

    /**
     * Registers the list of tags but no warning if the tag already exists.
     * @param tagList - the list of tag which will be registered.
     */
    public synchronized void addTagsSupressWarning(TagList tagList,
                                                   TagValueChangeListener listener) throws Exception {
        if (tagList == null) {
            throw new GenericTagInterfaceException("Erro adding tags: tagList is null object!");
        }
        ListIterator it = tagList.listIterator();

        // iterate over the tags from tag list
        while(it.hasNext()) {
            TagDescriptor tagDescriptor = (TagDescriptor)it.next();
            addTagSupressWarning(tagDescriptor, listener);
        }
    }

    /**
     * Registers the change listener.
     * @param listener - listener for tag change list events.
     */
    public synchronized void registerTagChangeListener(TagChangeListener listener) {
        tagChangeListeners.add(listener);
    }

    /**
     * Removes the tag with the given name. It also de-couples tag from physical tag.
     * @param name - name of the tag to remove.
     */
    public synchronized void removeTag(String name) throws GenericTagInterfaceException {
        // The tag is removed from the map before it is disconnected. An unknown name throws and
        // leaves the map unchanged.
        Tag tag = (Tag)tags.remove(name);
        if (tag == null) {
            throw new GenericTagInterfaceException("Tag " + name + " not found.");
        }
        tag.unconnectFromPhysicalTag();
        notifyTagChangeListeners();
    }

    /**
     * Removes the given tags.
     * @param tagList - the list of tags to remove.
     */
    public synchronized void removeTags(TagList tagList) throws GenericTagInterfaceException {
        if (tagList != null) {
            ListIterator it = tagList.listIterator();
            while (it.hasNext()) {
                String tagName = ((TagDescriptor)it.next()).getName();
                // The first missing name throws. Tags earlier in the list stay removed.
                removeTag(tagName);
            }
        }
    }

    /**
     * Unregisters the given TagChangeListener.
     * @param listener - TagChangeListener to defregister.
     */
    public synchronized void deregisterChangeListener(TagChangeListener listener) {
        tagChangeListeners.remove(listener);
    }

    /**
     * Notifies all tag change listener that tags have been changed.
     */
    public synchronized void notifyTagChangeListeners() {
        // Runs on the caller's thread while holding this object's lock, not on the notify thread.
        // The LinkedList iterator is fail-fast, so a listener that registers or deregisters a
        // TagChangeListener from inside tagChange gets a ConcurrentModificationException.
        Iterator it = tagChangeListeners.iterator();
        while(it.hasNext()) {
            TagChangeListener listener = (TagChangeListener)it.next();
            listener.tagChange();
        }

    }

    /**
     * Initializes the driver. Driver is identified by its class name, it has the method
     * init with one Object parameter. This mehod is used to initialize the driver (start server,
     * read config file, etc.).
     * @param driverClass - class name of the driver to init
     * @param params - parameters of init
     * @return new instance of DeviceDriver.
     */
    // returns instance of driver
    public synchronized DeviceDriver initDriver(String driverClass, Object params) throws Exception{
        // parameter types and arguments of the static init method
        Class[] parameters = new Class[1];
        // The driver class needs a public static init(Object) method. It is invoked with no target
        // object, and params may be null.
        parameters[0] = Class.forName("java.lang.Object");
        Object[] args = new Object[1];
        args[0] = params;

        Object deviceDriver;
        deviceDriver = invokeMethod(driverClass, "init", parameters, args);
        // A null return from init also fails this check.
        if (!(deviceDriver instanceof DeviceDriver)) {
            throw new GenericTagInterfaceException("Initialization of driver " +
                                                   driverClass + " failed:" +
                                                   " it is not subclass of " +
                                                   "genericTagInterface.DeviceDriver");
        }

        // The driver is keyed by class name, so initializing the same class again replaces the
        // earlier map entry.
        initializedDrivers.put(driverClass, deviceDriver);
        return (DeviceDriver)deviceDriver;
    }

    /**
     * Closes the initialized drivers.
     * @param driverClass - class name of the driver to close.
     * @param params - parameters passed to close.
     */
    public synchronized void closeDriver(String driverClass, Object params) throws Exception {

        DeviceDriver driver = (DeviceDriver)initializedDrivers.get(driverClass);
        if (driver != null) {
          try {
            driver.close(params);
          } catch(Exception e) {
            throw new GenericTagInterfaceException("Closing driver " +
                                                   driverClass + " failed: " +
                                                   e.getMessage());
          }
        }
    }

    /**
     * Provides the driver instance specified by the name.
     * @param driverClassName - name of the driver.
     */
    public DeviceDriver getDriver(String driverClassName) {
      return (DeviceDriver)initializedDrivers.get(driverClassName);
    }

    /**
     *  Sets the Tag value.
     *  @param tagName - the name of the tag.
     *  @param value - value to write.
     */
    public void write(String tagName, Object value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(value);
        } else {
          throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Write new tag value.
     * @param tagName - name of the tag.
     * @param value - the value as string.
     */
    public void write(String tagName, String value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
          // create object of the tag's data type from string; the formatted value (a Boolean for
          // a bit, the state name for a bitset) is the template
          Object valueToWrite = convertStringToObject(tag.getValueFormatted(), value);
          tag.write(valueToWrite);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the given array cell.
     * @param tagName - name of the tag.
     * @param value - the value as object.
     * @param index - index of array cell.
     */
    public void writeAt(String tagName, Object value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(value, index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the given array cell.
     * @param tagName - name of the tag.
     * @param value - the value as String.
     * @param index - index of array cell.
     */
    public void writeAt(String tagName, String value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            // The index is checked here so that an out-of-range index never reaches getValue.
            // Non-array tags are rejected even for index 0.
            if (tag.isArray()) {
                if (index < 0 || index >= tag.getArraySize()) {
                    throw new GenericTagInterfaceException("Writing tag value " + tagName +
                                                           ": array index " + index + " out of bounds [" +
                                                           tag.getArraySize() +"]");
                }
            } else {
                throw new GenericTagInterfaceException("Writing tag value " + tagName +
                                                       ": tag is not an array");
            }
            
            Object valueToWrite = convertStringToObject(tag.getValue(index), value);
            tag.writeAt(valueToWrite, index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Write the value to the tag with after some delay.
     * @param tagName - the name of the tag.
     * @param delay - delay in milliseconds.
     * @param value - the value to write after delay.
     */
    public void writeDelay(String tagName, final String value, final long delay) {
        // Returns at once, and each call gets its own thread. Calls with different delays may
        // write in any order. A failed write is only logged, and an interrupted sleep still
        // writes, just earlier.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch(InterruptedException e) {
                    System.err.println("genericTagInterface: exception in Thread.sleep()");
                    e.printStackTrace();
                }
                try {
                    write(tagName, value);
                } catch(Exception ignore) {
                    System.err.println("GenericTagInterface: writing tag " + tagName +
                                       " failed:" + ignore.getMessage());
                }
            }
        }).start();
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value.
     */
    public void writeBoolean(String tagName, boolean value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new Boolean(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value.
     * @param index - index of the array cell.
     */
    public void writeBooleanAt(String tagName, boolean value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new Boolean(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value (as bit).
     * @param tagName - the name of the tag.
     * @param value - the value. (0 or 1)
     */
    public void writeBit(String tagName, int value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            // Only 0 and 1 are accepted and are written as a Boolean. For example, 2 throws
            // UnsupportedOperationException, not GenericTagInterfaceException.
            if (value == 0) {
                tag.write(new Boolean(false));
            } else if (value == 1) {
                tag.write(new Boolean(true));
            } else {
                throw new UnsupportedOperationException(
                    "Cannot write value'" +
                    value + "' to tag " + tag.getName() + " of type " +
                    tag.getDataType());
            }
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeByte(String tagName, byte value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new Byte(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value
     * @param index - index of the array cell.
     */
    public void writeByteAt(String tagName, byte value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new Byte(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeShort(String tagName, short value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new Short(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value
     * @param index - index of the array cell.
     */
    public void writeShortAt(String tagName, short value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new Short(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeInt(String tagName, int value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new Integer(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }
    
    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value
     * @param index - index of the array cell.
     */
    public void writeIntAt(String tagName, int value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new Integer(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeFloat(String tagName, float value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new Float(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value
     * @param index - index of the array cell.
     */
    public void writeFloatAt(String tagName, float value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new Float(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeString(String tagName, String value)throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.write(new String(value));
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value to the array cell.
     * @param tagName - the name of the tag.
     * @param value - the value
     * @param index - index of the array cell.
     */
    public void writeStringAt(String tagName, String value, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeAt(new String(value), index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Writes the value.
     * @param tagName - the name of the tag.
     * @param value - the value
     */
    public void writeBitSet(String tagName, String value) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.writeBitSet(value);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }


    /**
     * Read value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public Object read(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return tag.read();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Reads the tags.
     * @param tagNames - names of the tags.
     */
    public void read(ArrayList<String> tagNames) throws Exception{
        Iterator it = tagNames.iterator();
        while(it.hasNext()) {
            String tagName = (String)it.next();
            // Values read here are discarded. The first unknown name throws, so later names are
            // not read.
            read(tagName);
        }
    }

    /**
     * Read the value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public Object readAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return tag.readAt(index);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the boolean value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public boolean readBoolean(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            // readAsType must return a Boolean here, or the cast throws ClassCastException. The
            // same holds for the matching wrapper type in each typed read.
            return ((Boolean)tag.readAsType(TagDescriptor.BOOLEAN)).booleanValue();
        } else {
          throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the boolean value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public boolean readBooleanAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Boolean)tag.readAsTypeAt(TagDescriptor.BOOLEAN, index)).booleanValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the byte value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public byte readByte(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Byte)tag.readAsType(TagDescriptor.BYTE)).byteValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the byte value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public byte readByteAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Byte)tag.readAsTypeAt(TagDescriptor.BYTE, index)).byteValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the short value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public short readShort(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Short)tag.readAsType(TagDescriptor.SHORT)).shortValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the short value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public short readShortAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Short)tag.readAsTypeAt(TagDescriptor.SHORT, index)).shortValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the int value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public int readInt(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Integer)tag.readAsType(TagDescriptor.INT)).intValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the int value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public int readIntAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Integer)tag.readAsTypeAt(TagDescriptor.INT, index)).intValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }


    /**
     * Read the float value of the specified tag.
     * @param tagName - the name of the tag.
     */
    public float readFloat(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Float)tag.readAsType(TagDescriptor.FLOAT)).floatValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Read the float value of the given array cell.
     * @param tagName - the name of the tag.
     * @param index - index of the array cell.
     */
    public float readFloatAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((Float)tag.readAsTypeAt(TagDescriptor.FLOAT, index)).floatValue();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }


    /**
     * Reads the string value.
     * @param tagName - the name of the tag.
     */
    public String readString(String tagName) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((String)tag.readAsType(TagDescriptor.STRING)).toString();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Reads the string value from the given array cell.
     * @param tagName - the name of the tag.
	 * @param index - index of the array cell.
     */
    public String readStringAt(String tagName, int index) throws Exception{
        Tag tag = getTag(tagName);
        if (tag != null) {
            return ((String)tag.readAsTypeAt(TagDescriptor.STRING, index)).toString();
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }



    /**
     * Returns last known value of the tag (without triggering read).
     * @param tagName - the name of tag.
     */
    public Object getLastTagValue(String tagName) {
        Object result = null;
        Tag tag = (Tag)tags.get(tagName);
        if (tag != null) {
            // Returns null for an unknown tag instead of throwing, and never triggers a device
            // read.
            result = tag.getValueFormatted();
        }
        return result;
    }


    /**
     * Returns a Tag using it name.
     * @param name - name of the tag.
     * @return the registered tag, or null if there is no such tag.
     */
    private Tag getTag(String name) {
        Tag result = (Tag)tags.get(name);
        return result;
    }


    /**
     * Register change listener for all tags.
     * @param listener - TagValueChangeListener to register.
     */
    public synchronized void registerChangeListener(TagValueChangeListener listener) {
        // Only tags registered at this moment get the listener. Tags added later do not.
        Collection allTags = tags.values();
        Iterator iterator = allTags.iterator();
        while (iterator.hasNext()) {
            Tag tag = (Tag)iterator.next();
            tag.addListener(listener);
        }
   }

    /**
     * Register TagValueChangeListener for the specified tag.
     * @param tagName - name of the tag.
     * @param listener - TagValueChangeListener to register.
     */
    public synchronized void registerChangeListener(String tagName, TagValueChangeListener listener)
        throws GenericTagInterfaceException {
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.addListener(listener);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Register the change listener for the given tags.
     * @param tagList - list of the tags which will listen for change.
     * @param listener - TagValueChangeListener to register.
     */
    public synchronized void registerChangeListener(TagList tagList, TagValueChangeListener listener)
        throws GenericTagInterfaceException {
            // The first unknown tag name throws. Listeners already attached to earlier tags in the
            // list stay attached.
            ListIterator it = tagList.listIterator();
            while(it.hasNext()) {
                TagDescriptor tagDescriptor = (TagDescriptor)it.next();
                String tagName = tagDescriptor.getName();
                registerChangeListener(tagName, listener);
            }
    }

    /**
     * Register the TagValueChangeListener for a list of tags.
     * @param tagNames - a list of the tags to register.
     * @param listener - TagValueChangeListener listener to register.
     */
    public synchronized void registerChangeListener(ArrayList<String> tagNames, TagValueChangeListener listener)
        throws GenericTagInterfaceException {
            Iterator it = tagNames.iterator();
            while(it.hasNext()) {
                String name = (String)it.next();
                registerChangeListener(name, listener);
            }
    }

    /**
     * Deregisters listener for the given tag. Throws an exception if there is no such tag.
     * @param tagName - name of the tag.
     * @param listener - TagValueChangeListener listener to deregister.
     */
    public synchronized void deregisterChangeListener(String tagName, TagValueChangeListener listener)
        throws GenericTagInterfaceException {
        Tag tag = getTag(tagName);
        if (tag != null) {
            tag.removeListener(listener);
        } else {
            throw new GenericTagInterfaceException("Tag " + tagName + " not found!");
        }
    }

    /**
     * Deregisters the listener for the given tags.
     * @param tagList - list of the tags which will listen for change events.
     * @param listener - TagValueChangeListener to deregister.
     * */
    public synchronized void deregisterChangeListener(TagList tagList, TagValueChangeListener listener)
        throws GenericTagInterfaceException {
            if (tagList != null) {
                ListIterator it = tagList.listIterator();
                while(it.hasNext()) {
                    TagDescriptor tagDescriptor = (TagDescriptor)it.next();
                    String tagName = tagDescriptor.getName();
                    deregisterChangeListener(tagName, listener);
                }
            }
    }

    /**
     * Deregisters the ChangeListener for all tags.
     * @param listener - ChangeListener instance to deregister.
     */
    public synchronized void deregisterChangeListener(TagValueChangeListener listener) {
        Collection allTags = tags.values();
        Iterator iterator = allTags.iterator();
        while (iterator.hasNext()) {
            Tag tag = (Tag)iterator.next();
            tag.removeListener(listener);
        }
    }

    /**
     * Start polling of tags from device using driver.
     * @param deviceAddress - address of device (string), not used by all drivers.
     * @param period - period between consecutive polls (in milliseconds)
     */
    // start polling from all device drivers registered with this GTI instance
    public void startPolling(String deviceAddress, long period)
    throws GenericTagInterfaceException {
      // The same address and period go to every driver. An exception from one driver stops the
      // calls to the drivers after it.
      Iterator it = initializedDrivers.values().iterator();
      while(it.hasNext()) {
        DeviceDriver driver = (DeviceDriver)it.next();
        driver.startPolling(deviceAddress, period);
      }
    }

    /**
     * Stop polling of tags from device using driver.
     * @param deviceAddress - address of device (string), not used by all drivers.
     */
    public void stopPolling(String deviceAddress)
    throws GenericTagInterfaceException {
      Iterator it = initializedDrivers.values().iterator();
      while(it.hasNext()) {
        DeviceDriver driver = (DeviceDriver)it.next();
        driver.stopPolling(deviceAddress);
      }

    }

    /**
     * Set (or reset) period of polling for device using driver
     * @param deviceAddress - address of device (string), not used by all drivers.
     * @param period - period in milliseconds between consecutive polls
     */
    public void setPollingPeriod(String deviceAddress, long period)
    throws GenericTagInterfaceException {
      Iterator it = initializedDrivers.values().iterator();
      while(it.hasNext()) {
        DeviceDriver driver = (DeviceDriver)it.next();
        driver.setPollingPeriod(deviceAddress, period);
      }
    }

    /**
     * Delivers tag value changes on one dedicated thread instead of on the thread that changed the
     * value. Producers append to elementsToAdd under this thread's monitor. The run loop moves
     * that batch into elements and then notifies the tags one by one.
     */
    private class NotifyListenersThread extends Thread {
        public volatile boolean finished;
        private LinkedList elements;
        private LinkedList elementsToAdd;

        public NotifyListenersThread() {
            super("GTI-NotifyListeners");
            elements = new LinkedList();
            elementsToAdd = new LinkedList();
        }

        public void run() {
            while(!finished) {
              // The emptiness check and the wait share one lock with addElement. A notifyAll that
              // arrives between the check and the wait therefore cannot be lost. The monitor is
              // the thread object itself, not the GenericTagInterface.
              synchronized(this) {
                // if there is nothing to delever: wait for more notifyListenerElements
                if (elementsToAdd.size() == 0) {
                    try {
                        this.wait();
                    } catch(InterruptedException e) {
                        // After an interrupt, the current batch is still moved and delivered
                        // before the loop ends.
                        finished = true;
                    }
                }
                // move all from elementsToAdd to elements
                while(elementsToAdd.size() > 0) {
                  elements.addLast(elementsToAdd.removeFirst());
                }
              }
              // Listeners are called outside the synchronized block. This keeps addElement callers
              // from blocking while a listener runs. Only this thread touches elements, so it
              // needs no lock here. Delivery follows the order in which elements were queued.
              while(elements.size() > 0) {
                NotifyListenersElement element = (NotifyListenersElement)elements.removeFirst();
                element.getTag().notifyListeners(element.getOldValue(), element.getNewValue());
              }
            }
        }

        /**
         * This must be synchronized on the thread object so that notifyAll is allowed and the
         * queue append is seen by run.
         */
        protected synchronized void addElement(NotifyListenersElement element) {
          elementsToAdd.addLast(element);
          this.notifyAll();
        }
    }

    /**
     * Called by tags when a value changes. This only queues the change, so listeners run later on
     * the notify thread, never inside this call.
     */
    protected void addNotifyListenerElement(Tag tag, Object oldValue, Object newValue) {
        NotifyListenersElement element = new NotifyListenersElement(tag, oldValue, newValue);
        notifyListenersThread.addElement(element);
    }

    protected static class NotifyListenersElement {
        private Tag tag;
        private Object oldValue;
        private Object newValue;

        public NotifyListenersElement(Tag tag, Object oldValue, Object newValue) {
            this.tag = tag;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public Tag getTag() {
            return tag;
        }

        public Object getOldValue() {
            return oldValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public synchronized TagList getTagDescriptors() {
        TagList result = new TagList();
        Enumeration en = tags.elements();
        while(en.hasMoreElements()) {
            result.addLast(((Tag)en.nextElement()).getDescriptor());
        }
        return result;
    }

    public TagDescriptor getTagDescriptor(String tagName) {
        TagDescriptor result = null;
        Tag tag = (Tag)tags.get(tagName);
        if (tag != null) {
            result = tag.getDescriptor();
        }
        return result;
    }

    /**
     * Converts string to object of the same data type as the given tag value.
     */
    public static Object convertStringToObject(Object tagValue, String value) throws Exception{
        ArrayList values = new ArrayList();
        ArrayList valuesS;
        Object newValue;

        // if value is subclass of TagValue then only one of such values
        // is expected as structure (not array)
        if (DefaultTagValueImpl.isInstanceOf(tagValue)) {
            return DefaultTagValueImpl.parseFromStringStatic(value);
        }

    	// The template's shape decides the result. A template array of length 0 counts as a
    	// scalar.
    	int arraySize = GenericTagInterface.getArraySize(tagValue);
        if (arraySize > 0) {
            valuesS = XMLUtil.parseArray(value, arraySize);
        } else {
            valuesS = new ArrayList();
            valuesS.add(value);
        }

        // dataType is always a Java class name, either of the template or of its element 0. A
        // branch below matches only when the Tag constant equals such a class name.
        String dataType = getDataType(tagValue);
        for(int i=0; i<valuesS.size(); i++) {
            String val = (String)valuesS.get(i);
            if (dataType.equals(Tag.BOOLEAN) ||
                    dataType.equals(Tag.BIT)) {
                boolean val2;
                // Only these literals are accepted. For example, "True" or "yes" throws
                // UnsupportedOperationException.
                if (val.equals("true") || val.equals("TRUE") || val.equals("1") ) {
                    val2 = true;
                } else if (val.equals("false") || val.equals("FALSE") || val.equals("0")) {
                    val2 = false;
                } else {
                    throw new UnsupportedOperationException(
                        "Cannot convert '" + val.toString() + "' to tag value of data type " +
                        dataType);
                }
                newValue = new Boolean(val2);
            } else if (dataType.equals(Tag.BYTE)) {
                try {
                    // new Byte(String) parses decimal in the range -128 to 127. For example, "200"
                    // or "0x10" becomes UnsupportedOperationException.
                    newValue = new Byte(val);
                } catch(NumberFormatException e) {
                    throw new UnsupportedOperationException("Cannot convert '" + val.toString() +
                                                            "' to tag value of data type " + dataType);
                }
            } else if (dataType.equals(Tag.SHORT)) {
                try {
                    newValue = new Short(val);
                } catch(NumberFormatException e) {
                    throw new UnsupportedOperationException("Cannot convert '" + val.toString() +
                                                            "' to tag value of data type " + dataType);
                }
            } else if (dataType.equals(Tag.INT)) {
                try {
                    newValue = new Integer(val);
                } catch(NumberFormatException e) {
                    throw new UnsupportedOperationException("Cannot convert '" + val.toString() +
                                                            "' to tag value of data type " + dataType);
                }
            } else if (dataType.equals(Tag.FLOAT)) {
                try {
                    newValue = new Float(val);
                } catch(NumberFormatException e) {
                    throw new UnsupportedOperationException("Cannot convert '" + val.toString() +
                                                            "' to tag value of data type " + dataType);
                }
            } else if (dataType.equals(Tag.STRING)
                       || dataType.equals(Tag.BITSET)) {
                newValue = new String(val);
            } else if (GenericTagInterface.isInstanceOfTagValue(tagValue)) {
                // the TagValue itself parses the string
            	if (arraySize > 0) {            		
            		// Each array element is parsed by the template element at the same index, so
            		// the template array must be at least as long as the parsed list.
            		newValue = ((TagValue)Array.get(tagValue, i)).parseFromString(val);
            	} else {
            		newValue = ((TagValue)tagValue).parseFromString(val);
            	}
            } else {
            	throw new GenericTagInterfaceException("Cannot convert '" + val.toString() +
									                   " to tag value of unknow data type " +
									                   dataType);
            }

            values.add(newValue);
        }

        // Arrays come back as Object[], whatever the template's array type. A scalar is unwrapped,
        // for example template Integer 5 with "42" gives Integer 42.
        Object result = values.toArray();
        if (arraySize == 0) {
            result = Array.get(result, 0);
        }

        return result;
    }

    /**
     * Returns the tag value as string.
     */
    public static String convertObjectToString(Object value) {
        String result = null;
        // value must not be null. For example, Integer[]{1, 2, 3} becomes "[1, 2, 3]".
        if (value.getClass().isArray()) {
            int size = Array.getLength(value);
            StringBuilder s = new StringBuilder();
            // Arrays of DefaultTagValueImpl values are formatted by that class instead of the
            // bracket list.
            if (!DefaultTagValueImpl.isInstanceOf(value)) {
                s.append("[");
                for(int i=0; i<size; i++) {
                    Object val = Array.get(value, i);
                    s.append(val.toString());
                    if (i == size -1) {
                        s.append(']');
                    } else {
                        s.append(", ");
                    }
                }
            } else {
            	s.append(DefaultTagValueImpl.arrayToString(value));
            }
            result = s.toString();
        } else {
            result = value.toString();
        }
        return result;
    }

    /**
     * Only static methods can be called, since the target passed to invoke is null. getMethod
     * finds only public methods whose parameter types match exactly. An exception thrown by the
     * method itself comes back wrapped by invoke.
     */
    public static Object invokeMethod(String className,
                                      String methodName,
                                      Class[] params,
                                      Object[] args) throws Exception {
        Class classToLoad = null;
        try {
            classToLoad = Class.forName(className);
        } catch (Throwable e) {
            throw new GenericTagInterfaceException("Dynamic loading of class " +
                                                   className + " failed - check if!" +
                                                   " class is on CLASSPATH.");
        }
        Method method = null;
        try {
            method = classToLoad.getMethod(methodName, params);
        } catch (Exception e) {
            throw new GenericTagInterfaceException("Class " + className +
                                                   " does not contain method " + methodName +
                                                   " with parameters " + params);
        }

        return method.invoke(null, args);
    }

    /**
     * Singleton GTI instance.
     */
    private static GenericTagInterface singletonGenericTagInterface = null;

    /**
     * For singleton pattern: get the singleton instance.
     * Clients must invoke init method.
     * @return GenericTagInterface
     */
    public static GenericTagInterface getInstance() {
        // Created lazily without running init, so callers must initialize it. Instances from
        // createInstance or new are separate from this one.
        if (singletonGenericTagInterface == null) {
            singletonGenericTagInterface = new GenericTagInterface();
        }
        return singletonGenericTagInterface;
    }

    // default CIP configuration file
    public static String DEFAULT_CIP_CONFIG_FILE = "config\\cip.cfg";

    /**
     * Needs a public constructor without parameters. Every failure becomes a
     * GenericTagInterfaceException carrying only a message.
     */
    public static Object createInstance(String className) throws Exception {
        Class classToLoad = null;
        Object result = null;
        try {
            classToLoad = Class.forName(className);
        } catch (Throwable e) {
            throw new GenericTagInterfaceException("error loading class " + className +
                                                   " - check if it is on CLASSPATH");
        }
        Constructor construct = null;
        try {
            construct = classToLoad.getConstructor();
        } catch (Exception e) {
            throw new GenericTagInterfaceException("error loading class " + className +
                ": default constructor without parameters not found");
        }
        try {
            result = construct.newInstance();
        } catch(Exception e) {
            throw new GenericTagInterfaceException("error invoking default constructor (without parameters) of class " +
                                                   className);
        }
        return result;
    }

    public static boolean isInstanceOfTagValue(Object value) {
        if (value == null) {
            return false;
        }
    	// Arrays are judged by element 0 only. An empty array is never a TagValue.
    	if (value.getClass().isArray()) {
            if (Array.getLength(value) > 0) {
                return Array.get(value, 0) instanceof TagValue;
            } else {
                return false;
            }
        } else {
            return value instanceof TagValue;
        }
    }

    /**
     * Creates default value (e.g. int - 0)
     */
    public static Object createDefaultTagValue(TagDescriptor tagDescriptor) throws Exception {
        Object value = null;

        // An arraySize of 0 means a scalar. Arrays are Object[] with a separately created default
        // in each cell, for example INT with size 3 gives Object[]{0, 0, 0}.
        int arraySize = tagDescriptor.getArraySize();
        if (arraySize == 0) {
            // single value (scalar)
            value = createDefaultTagValueSingle(tagDescriptor);
        } else {
            // array
            value = new Object[arraySize];
            for (int i = 0; i < arraySize; i++) {
                Array.set(value, i, createDefaultTagValueSingle(tagDescriptor));
            }
        }

        return value;
    }

    private static Object createDefaultTagValueSingle(TagDescriptor tagDescriptor) throws Exception {
        Object value = null;
        String dataType = tagDescriptor.getDataType();
        // BIT and BITSET default to Integer 0, not to a Boolean or a String.
        if (dataType.equals(TagDescriptor.BIT) || dataType.equals(TagDescriptor.BITSET)) {
            value = new Integer(0);
        } else if (dataType.equals(TagDescriptor.BOOLEAN)) {
            value = new Boolean(false);
        } else if (dataType.equals(TagDescriptor.BYTE)) {
            value = new Byte((byte)0);
        } else if (dataType.equals(TagDescriptor.SHORT)) {
            value = new Short((short)0);
        } else if (dataType.equals(TagDescriptor.INT)) {
            value = new Integer(0);
        } else if (dataType.equals(TagDescriptor.FLOAT)) {
            value = new Float(0);
        } else if (dataType.equals(TagDescriptor.STRING)) {
            value = new String();
        } else {
            // value is created using constructor from dataType
            // (it is assumed that dataType is the class name of the value to create)
            value = createInstance(dataType);
        }

        return value;
    }

    /**
     * Returns the size of array value, 0 for scalar value
     */
    public static int getArraySize(Object o) {
        // o must not be null. A zero-length array reports 0, the same as a scalar.
        if (o.getClass().isArray())
            return Array.getLength(o);
        else
            return 0;
    }

    public static String getDataType(Object tagValue) {
        String result = null;
        // Array tags are typed by element 0, so every element is assumed to share that class.
        if (getArraySize(tagValue) > 0) {
            result = Array.get(tagValue, 0).getClass().getName();
        } else {
            result = tagValue.getClass().getName();
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////
    public void startRemoteGtiServer(int port) {
        // A later call does nothing while this server runs, even with a different port.
        if (this.server == null) {
            this.server = new RemoteGtiServer(port, this);
            this.server.start();
        }
    }

    public void startCipServer(String cipServerUrl) throws Exception {
        // Reuses the JUCS driver if it is registered. Otherwise the driver is initialized through
        // its static init with null parameters.
        JUCSDeviceDriver driver = (JUCSDeviceDriver)getDriver(JUCSDeviceDriver.class.getName());
        if (driver == null) {
            driver  = (JUCSDeviceDriver)initDriver(JUCSDeviceDriver.class.getName(), null);
        }

        driver.startServer(cipServerUrl);

    }

    public void stopRemoteGtiServer() {
        if (this.server != null) {
            this.server.stop();
            // a later startRemoteGtiServer starts a new server
            this.server = null;
        }
    }

    public TagList connectRemoteGTI(String address, TagValueChangeListener listener) throws Exception {
        // The remote driver is created directly rather than through initDriver. It is registered
        // under its class name so polling and exit reach it.
        DeviceDriver driver = (DeviceDriver)initializedDrivers.get(RemoteGtiDeviceDriver.class.getName());
        if (driver == null) {
            driver = new RemoteGtiDeviceDriver();
            initializedDrivers.put(RemoteGtiDeviceDriver.class.getName(), driver);
        }

        TagList tags = ((RemoteGtiDeviceDriver)driver).connectToRemoteGTI(address, listener, this);

        return tags;
    }

    public TagList connectRemoteCIP(String address, TagValueChangeListener listener) throws Exception {
        DeviceDriver driver = (DeviceDriver)initializedDrivers.get(JUCSDeviceDriver.class.getName());
        if (driver == null) {
            // A JUCS driver created here gets a null configuration, unlike one made through
            // initDriver with a config file.
            driver = new JUCSDeviceDriver(null);
            initializedDrivers.put(JUCSDeviceDriver.class.getName(), driver);
        }

        TagList tags = ((JUCSDeviceDriver)driver).connectToRemoteJUCS(address, listener, this);
        return tags;
    }

    public void disconnectRemoteCIP(String address, TagValueChangeListener listener) throws Exception {
        DeviceDriver driver = (DeviceDriver)initializedDrivers.get(JUCSDeviceDriver.class.getName());
        if (driver != null) {
            ((JUCSDeviceDriver)driver).disconnectFromRemoteJUCS(address, listener, this);
        } else {
            throw new GenericTagInterfaceException("Error while disconnecting from remote CIP at address " +
                                                   address + ": not connected");
        }
    }

    public void exit() {
      Enumeration driverClasses = initializedDrivers.keys();
      while(driverClasses.hasMoreElements()) {
          String driverClass = (String)driverClasses.nextElement();
          try {
              closeDriver(driverClass, null);
          } catch(Exception ignore) {
              System.err.println("Closing " + driverClass + " failed");
              ignore.printStackTrace();
          }
      }

      stopRemoteGtiServer();
      // the tags are dropped, so their BITSET write threads end
      Iterator it = tags.values().iterator();
      while(it.hasNext()) {
          ((Tag)it.next()).unconnectFromPhysicalTag();
      }
      // The interrupt ends the notify thread's wait, so the run loop reads the flag and ends.
      notifyListenersThread.finished = true;
      notifyListenersThread.interrupt();
      tags.clear();
      initializedDrivers.clear();
      System.gc();
    }

    public void showGui() throws Exception {
        Class[] params = new Class[1];
        params[0] = GenericTagInterface.class;
        Object[] args = new Object[1];
        args[0] = this;
        // The GUI is loaded by name, so its class only has to be on the classpath when it is
        // shown. It needs a public static open(GenericTagInterface).
        invokeMethod("com.ab.gti.gui.GUI", "open", params, args);
    }

}
