package com.ab.gti.remote;

import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagList;
import com.ab.gti.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class to enable simple Generic Tag Interface remote access through TCP/IP.<br>
 * The client will simply request a physical tag read or write
 * when the user calls read or write on a GTI tag.
 * Whenever the tag is subscribed for (when the user adds a tag listener),
 * GTI server will automatically notify the client whenever the tag changes its value on the server.<br>
 * Every client is capable of handling only one remote GTI.<br>
 */
public class RemoteGtiClient {

  private String host;
  private int port;
  private CommunicationThread communicationThread;
  private Socket socket;
  private BufferedReader in;
  private BufferedWriter out;
  private RemoteGtiDevice device;
  private String errorMessage;
  /**
   * Pending reads keyed by "tagName@index", e.g. "level@3". Each entry lives from the sending of a
   * read until its first reader removes it after the answer.
   */
  private Hashtable<String,ReadRequest> readRequests = new Hashtable<String,ReadRequest>();
  private String status;

  public static String CONNECTING = "connecting...";
  public static String CONNECTED = "connected";
  public static String CLOSED = "connection closed by server";
  public static String FAILED = "connection failed";
  public static String CREATED = "created";
  /**
   * 5000 ms gives one reconnect attempt every 5 s. It applies only after a lost connection or
   * after a failure that follows an earlier successful connect.
   */
  public static long RECONNECT_PERIOD = 5000L; // how often the client attempts to reconnect to server in ms

  public RemoteGtiClient(String host, int port, RemoteGtiDevice device) {
    this.host = host;
    this.port = port;
    this.device = device;
    this.status = CREATED;
    // The thread is created here but started only in connect(). A Java Thread can be started once,
    // so connect() may be called only once per client.
    communicationThread = new CommunicationThread();
  }

  /**
   * Connect device to server and read tag descriptors. Wait until this has been done
   * or until error occurs.
   * @throws Exception in case of error
   */
  public void connect() throws Exception {
    // The monitor is taken before start(). The thread's notify needs the same monitor, which
    // wait() releases, so the notify cannot fire before this wait begins.
    synchronized(communicationThread) {
      status = CONNECTING;
      communicationThread.start();
      communicationThread.wait();
    }
    // FAILED here means the very first connection attempt failed. The thread has already ended in
    // that case.
    if (status.equals(FAILED)) {
      throw new GenericTagInterfaceException(errorMessage);
    }
    // the device is initialized when the communication thread receives descriptors from server
    synchronized(communicationThread) {
      // Descriptors arrive later on the communication thread, through executeTagDescriptors, which
      // notifies under this same monitor. Checking under the lock means that notify cannot slip in
      // between the check and the wait.
      if (!device.isInitialized()) {
        communicationThread.wait();
      }
      // report errors to caller
      if (errorMessage != null) {
        // Set when the tag list received from the server could not be parsed.
        throw new GenericTagInterfaceException(errorMessage);
      }
    }
  }

  /**
   * End communication with server, interupt communication thread
   */
  public void exit() {
    // interrupt communication thread in any case
    try {
      // The interrupt ends a reconnect sleep. A thread blocked in readLine is released instead by
      // closeConnection closing the socket.
      communicationThread.interrupt();
    } catch (Exception e) {
      System.err.println("GTI client error: interrupting communication thread failed.");
    }
    closeConnection();
  }

  /**
   * Thread in charge of client-server communication
   */
  private class CommunicationThread extends Thread {

    private boolean reconnecting = false;
    /**
     * Before the first successful connection, any failure ends the thread so that connect() can
     * report it. After that, failures lead to retries.
     */
    private boolean firstConnection = true;

    public CommunicationThread() {
      super("GTI-client-" + host + "-" + port);
    }

    /**
     * Loop to connect to server.
     * Inner loop for reading data from server.
     */
    public void run() {
      String msgFromServer;
      // Only closeConnection sets CLOSED, which ends both this loop and the inner one.
      while (!status.equals(CLOSED)) {
        if (reconnecting) {
          try {
            Thread.sleep(RECONNECT_PERIOD);
          } catch (InterruptedException e) {
            break; // leaving the loop will finish the thread
          }
        }
        // "this" is communicationThread, the monitor connect() waits on. connectionFailed calls
        // notify, so it must run inside this block.
        synchronized(this) {
          System.out.println("GTI client: connecting to server at " + host + ":" + port + "...");
          try {
            status = CONNECTING;
            socket = new Socket(host, port);
          } catch (UnknownHostException e) {
            connectionFailed("GTI client error: " + host + " host not found!");
            status = FAILED;
            if (firstConnection) {
              // Wakes connect(), which sees FAILED and throws errorMessage.
              notify();
              break;
            }
            reconnecting = true;
            continue;
          } catch (IOException e) {
            connectionFailed("GTI client error: cannot get I/O connection to " + host + ":" + port);
            status = FAILED;
            if (firstConnection) {
              notify();
              break;
            }
            reconnecting = true;
            continue;
          }
          try {
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          } catch (IOException e) {
            connectionFailed("GTI client error: openning input stream failed");
            status = FAILED;
            if (firstConnection) {
              notify();
              break;
            }
            reconnecting = true;
            continue;
          }
          try {
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
          } catch (IOException e) {
            connectionFailed("GTI client error: openning output stream failed");
            status = FAILED;
            if (firstConnection) {
              notify();
              break;
            }
            reconnecting = true;
            continue;
          }
          // Status is set before the notify so that the woken connect() sees CONNECTED.
          status = CONNECTED;
          errorMessage = null;
          firstConnection = false;
          System.out.println("GTI client: connected to server.");
          communicationThread.notify();
        }
        // The server keeps no state across connections, so after a reconnect all values are read
        // again and subscriptions are sent again. On the first connection, subscriptions are sent
        // as listeners are added.
        if (reconnecting) {
          // read all physical tag values from server
          readAllPhysicalTagsAndPushValue();
          // resubscribe tags that are still needed
          device.subscribeForTagValueChanges();
        }
        msgFromServer = null;
        // process messages from server till some error occurs
        while (!status.equals(CLOSED)) {
          try {
            // One message per line. This blocks until a line arrives, the stream ends, or the
            // socket is closed.
            msgFromServer = in.readLine();
          } catch (IOException e) {
            reconnecting = true;
            break;
          }
          // Null means the server closed the stream. The outer loop retries after RECONNECT_PERIOD
          // unless the status is CLOSED.
          if (msgFromServer == null) {
            reconnecting = true;
            break;
          }
          // Commands run on this thread, so a handler must never wait for a server reply itself.
          executeCommand(msgFromServer);
        } // endwhile processing messages
        // The connection is lost or closed: its socket is closed, reads fail until a reconnect,
        // and the readers still waiting for an answer are woken.
        if (status.equals(CONNECTED)) {
          status = FAILED;
        }
        try {
          socket.close();
        } catch (IOException e) {
        }
        failReadRequests();
      } // endwhile trying to connect to server
    }
  } // end class


  //////////////////////////////
  // communication management //
  /////////////////////////////

  /**
   * Disconnect from server
   */
  private void closeConnection() {

    // Sent before status becomes CLOSED, because send() writes only while CONNECTED.
    StringBuilder msg = new StringBuilder("<");
    msg.append(RemoteGtiServer.DISCONNECT_COMMAND);
    msg.append("/>");
    send(msg);

    status = CLOSED;

    try {
      // Closing the socket makes a blocked readLine throw. The thread then leaves the inner loop
      // and the outer loop sees CLOSED.
      in.close();
      out.close();
      socket.close();
      communicationThread.interrupt();
    } catch (Exception e) {
      System.err.println("GTI client error: closing connection to server failed");
    }
  }

  /**
   * Start thread to read all physical tag values from server (device)
   */
  private void readAllPhysicalTagsAndPushValue() {

    // Runs on its own thread because each read waits for an answer that only the communication
    // thread can deliver. Reading on that thread would wait forever.
    Thread readingThread = new Thread(new Runnable() {
      public void run() {
        try {
          device.readAllPhysicalTagsAndPushValue();
        } catch (Exception e) {
          System.err.println("GTI client error: reading tag values from server failed");
        }
      }
    });

    readingThread.start();
  }

  /**
   * Sets connection status to FAILED and prints out message.
   * Enables other waiting threads to continue and check the status of this connection.
   * @param errorMessage - the error message to show
   */
  private void connectionFailed(String errorMessage) {
    status = FAILED;
    System.err.println(errorMessage);
    this.errorMessage = errorMessage;
    // notify requires holding communicationThread's monitor. Call this only from inside run()'s
    // synchronized block.
    communicationThread.notify();
  }

  /**
   * Parse message received from GTI server and perform corresponding action.
   */
  private void executeCommand(String msg) {
    Document doc = null;
    try {
      doc = XMLUtil.parseFromString(msg);
    } catch (Exception e) {
      // An unparsable message is dropped and reading continues with the next line.
      System.err.println("GTI client error: parsing message from server failed");
      e.printStackTrace();
      return;
    }
    Element el = doc.getDocumentElement();
    String command = el.getNodeName();

    if (command.equals(RemoteGtiServer.TAGDESCRIPTORS_COMMAND)) {
      Element tagListElement = XMLUtil.getSingleChildNodeOfName(el, TagList.XML_TAGNAME);
      if (tagListElement == null) {
        System.err.println("GTI client error: parsing message from server failed, <tagList> not found");
        return;
      } else {
        executeTagDescriptors(tagListElement);
      }
    } else if (command.equals(RemoteGtiServer.READ_COMMAND)) {
      executeReadCommand(el);
    } else if (command.equals(RemoteGtiServer.TAGVALUECHANGED_COMMAND)) {
      // Any other command name is ignored.
      executeTagValueChangedCommand(el);
    }

  }

  /**
   * Process tag descriptors read from the server and sent to client,
   * then set tag descriptors to device, and set device initialization to true.
   * Write error message is parsing tag descriptors failed.
   */
  private void executeTagDescriptors(Element el) {
    // Same monitor connect() waits on. Both the failure path and the success path notify, so
    // connect() is always woken. On a reconnect nobody waits and the notify has no effect.
    synchronized(communicationThread) {
      TagList tagList;
      try {
        tagList = TagList.fromDOM(el);
      } catch (Exception e) {
        errorMessage = "GTI client error: parsing tag list received from server failed - " +
                       e.getMessage();
        communicationThread.notify();
        return;
      }
      device.setTagDescriptors(tagList);
      // clear any previous error messages if reconnection succesful
      errorMessage = null;
      communicationThread.notify();
    }
  }

  /**
   * Read attributes from element and read value.
   * The key "tagName@index" links every read answer with the pending read request,
   * so multiple readers can read tags simultaneously.
   * Notify any readers waiting for an answer to their read request.
   */
  private void executeReadCommand(Element el) {
    // A missing DOM attribute comes back as "", not null.
    String tagName = el.getAttribute("tagName");
    if (tagName.equals("")) {
      System.err.println("GTI client error: tagName attribute not found in message from server: " +
                         XMLUtil.nodeToString(el));
      return;
    }
    // A missing or non-numeric index falls back to 0, the index used for whole-tag reads.
    int index = 0;
    try {
      index = Integer.parseInt(el.getAttribute("index"));
    } catch (Exception e) {
      // parsing faile, index = 0
    }

    Object value = null;
    try {
      value = RemoteGtiServer.getTagValue(el);
    } catch (Exception e) {
      // The pending readers are still woken; with no value their reads fail.
      System.err.println("GTI client error: processing tag value change for " + tagName + " failed");
      e.printStackTrace();
    }

    // An answer with no pending request, for instance one already removed, is logged and dropped.
    ReadRequest readRequest = readRequests.get(tagName+"@"+index);
    if (readRequest == null) {
      System.err.println("GTI client error: read request for tag " + tagName + "(index "+index+") not found");
      return;
    }
    // Must hold the request's monitor to notify. notifyAll wakes the sender and every reader that
    // joined the same key.
    synchronized(readRequest) {
      readRequest.value = value;
      readRequest.answered = true;
      readRequest.notifyAll();
    }
  }

  /**
   * Wakes every reader still waiting for an answer and forgets their requests, when the
   * connection is lost: no answer will come on it.
   */
  private void failReadRequests() {
    synchronized(readRequests) {
      for (ReadRequest readRequest : readRequests.values()) {
        synchronized(readRequest) {
          readRequest.answered = true;
          readRequest.notifyAll();
        }
      }
      readRequests.clear();
    }
  }

  /**
   * Read tag value changed attributes. Push the new value to the physical tag.
   */
  private void executeTagValueChangedCommand(Element el) {

    String tagName = el.getAttribute("tagName");
    if (tagName.equals("")) {
      System.err.println("GTI client error: tagName attribute not found in message from server: " +
                         XMLUtil.nodeToString(el));
      return;
    }

    Object value = null;
    try {
      value = RemoteGtiServer.getTagValue(el);
    } catch (Exception e) {
      System.err.println("GTI client error: processing tag value change for " + tagName + " failed");
      e.printStackTrace();
      return;
    }

    try {
      device.pushValue(tagName, value);
    } catch (Exception e) {
      System.err.println("GTI client error: processing tag value change for " + tagName + " failed\n"
                         + e.getMessage());
    }
  }

  /**
   * Similar to PhysicalTag.read().<br>
   * Thread safe.<br>
   * In case of multiple simultaneous identical requests, there will be only one request sent from client to server.
   */
  public Object readRequest(String tagName, int index) throws Exception {

    // Reads fail fast when not connected, because send() would otherwise drop the request
    // silently.
    if (!status.equals(CONNECTED)) {
      throw new GenericTagInterfaceException("cannot send read request to server while status is " + status);
    }

    // check existence of another request to read this tag/index and start waiting if one found;
    // putIfAbsent looks and registers in one step, so two readers of a key share one request
    String key = tagName + "@" + index;
    ReadRequest newRequest = new ReadRequest(tagName);
    ReadRequest readRequest = readRequests.putIfAbsent(key, newRequest);

    if (readRequest != null) {
      // another read request for given tag was created, wait for it to finish
      synchronized (readRequest) {
        if (!readRequest.answered) { // the answer may already have arrived before this wait
          readRequest.wait();
        }
      }
    } else {
      // no request for this tag deteced, send request to server and wait until proper message comes back
      readRequest = newRequest;
      // lock object, send read to server and wait for answer
      synchronized (readRequest) {
        // Sent while holding the request's lock. The answer's notifyAll needs this lock, so it
        // cannot run before wait() releases it.
        send(RemoteGtiServer.createMessage(RemoteGtiServer.READ_COMMAND, tagName, index, null));
        // No timeout: this returns once executeReadCommand has set the value and notified, or
        // once the lost connection has woken it.
        if (!readRequest.answered) {
          readRequest.wait();
        }
      }
    }

    // Once removed, the next read of this key sends a fresh request to the server.
    readRequests.remove(key, readRequest);
    if (readRequest.value == null) {
      throw new GenericTagInterfaceException("value of tag " + tagName + " not received from server " + host + ":" + port);
    }
    return readRequest.value;
  }

  /**
   * Send write command to remote GTI server
   * @param index must be zero for non-array tags
   */
  public void writeRequest(String tagName, int index, String value) throws Exception {
    if (!status.equals(CONNECTED)) {
      throw new GenericTagInterfaceException("cannot send read request to server while status is " + status);
    }
    // Fire-and-forget: no answer is awaited, and the local value is not changed.
    send(RemoteGtiServer.createMessage(RemoteGtiServer.WRITE_COMMAND, tagName, index, value));
  }

  /**
   * Send register tag listener request to server
   */
  public void registerListenerRequest(String tagName) {
   // Subscriptions are per tag, so the index is always 0.
   send(RemoteGtiServer.createMessage(RemoteGtiServer.SUBSCRIBE_COMMAND, tagName, 0, null));
  }

  /**
   * Send deregister tag listener request to server
   */
  public void deregisterListenerRequest(String tagName) {
    send(RemoteGtiServer.createMessage(RemoteGtiServer.UNSUBSCRIBE_COMMAND, tagName, 0, null));
  }

  /**
   * Structure for holding (one at the time) request sent to remote GTI
   */
  private class ReadRequest {

    public String tagName;
    public Object value;
    public boolean answered;

    public ReadRequest(String tagName) {
      this.tagName = tagName;
      this.value = null;
    }
  }


  ///////////////////
  // data transfer //
  ///////////////////

  public String getStatus() {
    return status;
  }


  /**
   * Usually called from GTI client's synchronized readRequest
   * (which is synchronized on ReadRequest instance)
   */
  public void send(StringBuilder msg) {
    // While not connected, messages are dropped without error.
    if (status.equals(CONNECTED)) {
      XMLUtil.removeWhiteSpaceCharacters(msg);
      // Each message goes out as a single line ending in \r\n, matching the line-based reading in
      // run().
      msg.append('\r'); // not sure what newline characters to use
      msg.append('\n'); // we'll use both
      try {
        out.write(msg.toString());
        out.flush();
      } catch (IOException e) {
        System.err.println("GTI client: I/O exception when sending message to " + host + ":" + port);
      }
    }
  }

}// end class
