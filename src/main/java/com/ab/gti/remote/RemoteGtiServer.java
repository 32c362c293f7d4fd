package com.ab.gti.remote;

import com.ab.gti.DefaultTagValueImpl;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagValueChangeListener;
import com.ab.gti.XMLUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Class provides mechanism for remote access to a {@link GenericTagInterface}
 * via sockets. Server thread listens on certain port and launches new thread 
 * (<code>ClientThread</code>) for each client that connects.
 * <p>Inside <code>ClientThread</code> messages from a client are processed 
 * and the appropriate requests are made to the local <code>GenericTagInterface</code>. 
 * The result is then sent back to the client.  
 * 
 * <p>Messages are in xml format.
 * @see GenericTagInterface 
 *
 */
public class RemoteGtiServer {
	
	/**
	 * reference to the local GenericTagInterface 
	 */
	private GenericTagInterface gti;
	
	/**
	 * socket port on which server listens for new connections
	 */
	private int port;
	
	/**
	 * Linked list of ClientThread objects  
	 */
	protected LinkedList<ClientThread> clientThreads;
	
	/**
	 * reference to the server thread
	 */
	private ServerThread serverThread;
	
	/**
	 * server status
	 */
	private volatile String status;
	
	/**
	 * server socket
	 */
	private ServerSocket serverSocket;
	
	// status and default values:
	public static String OPENNING_PORT = "openning port...";
	public static String OPENNING_PORT_FAILED = "openning port failed";
	public static String IO_ERROR = "I/O error";
	public static String LISTENNING = "listening";
	public static String CLOSED = "closed";
	
	public static int PORT = 4000;

	
	// commands:
	public static String SUBSCRIBE_COMMAND = "subscribe";
	public static String UNSUBSCRIBE_COMMAND = "unsubscribe";
	public static String READ_COMMAND = "read";
	public static String WRITE_COMMAND = "write";
	public static String TAGVALUECHANGED_COMMAND = "tagValueChanged";
	public static String TAGDESCRIPTORS_COMMAND = "tagDescriptors";
	public static String ERROR_COMMAND = "error";
	public static String DISCONNECT_COMMAND = "disconnect";
	/**
	 * Creates GtiServer instance
	 * @param port port on which server listens for new connections
	 * @param gti instance of {@link GenericTagInterface} to be accessed
	 */
	public RemoteGtiServer(int port, GenericTagInterface gti) {
		this.port = port;
		this.gti = gti;
	}
	
	/**
	 * Starts server on new thread and returns instantly
	 */
	public void start() {
		clientThreads = new LinkedList<ClientThread>();
		serverThread = new ServerThread();
		serverThread.start();
	}

	/**
	 * The thread which listens for new connections.
	 * For every new connection a new instance of {@link ClientThread} is created and started.
	 * The reference to it is added to the linked list <code>clientThreads</code>.
	 *
	 */
	protected class ServerThread extends Thread {
		public void run() {
			Socket clientSocket = null;
			try {
				status = RemoteGtiServer.OPENNING_PORT;
			    serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				status = RemoteGtiServer.OPENNING_PORT_FAILED;
			    System.err.println("GTI server error: cannot listen on port: "+port);
			    return;
			}
			System.out.println("GTI server listening on "+getLocalAddress());
			status = RemoteGtiServer.LISTENNING;
			
			while (!status.equals(RemoteGtiServer.CLOSED)) {
				try {
					clientSocket = serverSocket.accept();
				} catch (IOException e) {
					if (status.equals(RemoteGtiServer.CLOSED)) {
						return;
					}
					status = RemoteGtiServer.IO_ERROR;
					System.err.println("GTI server error: I/O error when waiting for a connection.");
					return;
				}

				ClientThread clientThread = new ClientThread(clientSocket);
				synchronized (RemoteGtiServer.this) {
					clientThreads.addLast(clientThread);
				}
				System.out.println("GTI server accepted connection from "+clientThread.getClientHost()+
						" (local port assigned: "+clientSocket.getPort()+")");
				clientThread.start();
			}
		}
	}
	
	
	/**
	 * The client thread which communicates with each client
	 *
	 */
	public class ClientThread extends Thread implements TagValueChangeListener {
		private Socket socket;
		public boolean closed;
		private BufferedReader in;
		private BufferedWriter out;
		
		/**
		 * creates a client thread on the specified socket
		 * @param socket specified socket
		 */
		public ClientThread(Socket socket){
			this.socket = socket;
			closed = false;
		}

		/**
		 * Thread implementation. 
		 * First sends information about local <code>GenericTagInterface</code> 
		 * (see {@link RemoteGtiServer#sendInit(ClientThread)}) on the port. 
		 * Then waits for incoming messages and processes them via {@link RemoteGtiServer#executeCommand}.
		 */
		public void run() {
			try {
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			} catch (IOException e) {
				System.err.println("GTI server error: openning input stream for client at "+getClientHostAndPort()+" failed");
				// close the connection and remove this ClientThread instance from list:
				interruptClientThread(this);
				return;
			}
		
			try {
				out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			} catch (IOException e) {
				System.err.println("GTI server error: openning output stream for client at "+getClientHostAndPort()+" failed");
				// close the connection and remove this ClientThread instance from list:
				interruptClientThread(this);
				return;
			}
			
			// send init message to the newly connected client:
			sendInit(this);
		
			String msg = null;
			// loop, processing incoming messages from the client:
			while (true) {
				// get the message from client:
				try {
					msg = in.readLine();
				} catch (IOException e) {
					msg = null;
				}
				if (msg == null) {
					// end of stream or read error: the client is gone without a disconnect, unless
					// this server closed the socket itself (disconnect command or stop)
					if (!socket.isClosed()) {
						interruptClientThread(this);
					}
					return;
				}
				executeCommand(msg, this);
			}
		}
		
		/**
		 * closes communication with the client for this thread
		 */
		public void closeConnection() { 
			closed = true;
			try {
				socket.close();
			} catch (Exception e) {
				System.err.println("GTI server error: closing connection to "+getClientHostAndPort()+" failed");
			}
		}

		/**
		 * returns client's host name
		 * @return client's host name
		 */
		public String getClientHost() {
			return socket.getInetAddress().getHostName();
		}
		
		/**
		 * returns the remote (client side) port of the socket
		 * @return the remote (client side) port of the socket
		 */
		public int getClientPort() {
			return socket.getPort();
		}
		
		/**
		 * returns client's host name followed by ':' plus client's port
		 * @return client's host name followed by ':' plus client's port
		 */
		public String getClientHostAndPort() {
			return socket.getInetAddress().getHostName()+":"+socket.getPort();
		}
		
		/**
		 * sends message <code>msg</code> to the client
		 * @param msg message to be sent to the client
		 */
		public synchronized void send(StringBuilder msg) {
			if (closed) {
				return;
			}
			XMLUtil.removeWhiteSpaceCharacters(msg);
			msg.append('\r');
			msg.append('\n');
			try {
				out.write(msg.toString());
				out.flush();
			} catch (IOException e) {
				closed = true;
			}
		}
		
		public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
			if (closed) {
				return;
			}
			send(createMessage(RemoteGtiServer.TAGVALUECHANGED_COMMAND, tagName, 0, toMessageText(newValue)));
		}
	}
	
	
	/**
	 * Executes a command from <code>msg</code>, which comes from <code>clientThread</code>. 
	 * @param msg message coming from client  
	 * @param clientThread client thread from which message is coming 
	 */
	public void executeCommand(String msg, ClientThread clientThread) {
		if (msg == null) {
			return;
		}
		Document doc = null;
		try {
			doc = XMLUtil.parseFromString(msg);
		} catch (Exception e) {
			System.err.println("GTI client error: parsing message from server failed");
			e.printStackTrace();
			return;
		}
		Element el = doc.getDocumentElement();
		
		String command = el.getNodeName();
		
		if (command.equals(SUBSCRIBE_COMMAND)) {
			executeSubscribe(el, clientThread);
		} else if (command.equals(READ_COMMAND)) {
			executeRead(el, clientThread);
		} else if (command.equals(WRITE_COMMAND)) {
			executeWrite(el, clientThread);
		} else if (command.equals(UNSUBSCRIBE_COMMAND)) {
			executeUnsubscribe(el, clientThread);
		} else if (command.equals(DISCONNECT_COMMAND)) {
			// client wants disconnection, so interrupt client thread:
			interruptClientThread(clientThread);
		} else {
			// command not supported:
			System.err.println("GTI server error: unknown command "+command+
					" received from "+clientThread.getClientHost()+clientThread.getClientPort());
			sendErrorToClient(clientThread, "unknown command "+command);
		}
	}
	
	private void executeSubscribe(Element el, ClientThread clientThread) {
		String tagName = el.getAttribute("tagName");
		if (tagName.equals("")) {
			System.err.println("GTI server error: request to subscribe for tag value received from "+
					clientThread.getClientHost()+
					" but tagName atribute not found!");
			return;
		}
		try {
			gti.registerChangeListener(tagName, clientThread);
		} catch (GenericTagInterfaceException e) {
			// requested tag not found:
			System.err.println("GTI server error: request to subscribe for tag value received from "+
					clientThread.getClientHost()+": but tag is not known");
			sendErrorToClient(clientThread, "subscription failed: "+e.getMessage());
		}
	}
	
	private void executeUnsubscribe(Element el, ClientThread clientThread) {
		String tagName = el.getAttribute("tagName");
		if (tagName.equals("")) {
			System.err.println("GTI server error: request to subscribe for tag value received from "+
					clientThread.getClientHost()+
					" but tagName atribute not found!");
			return;
		}
		try {
			gti.deregisterChangeListener(tagName, clientThread);
		} catch (GenericTagInterfaceException e) {
			// requested tag not found:
			System.err.println("GTI server error: request to subscribe for tag value received from "+
					clientThread.getClientHost()+": but tag is not known");
			sendErrorToClient(clientThread, "subscription failed: "+e.getMessage());
		}
	}

	private void executeRead(Element el, ClientThread clientThread) {
		String tagName = el.getAttribute("tagName");
		if (tagName.equals("")) {
			System.err.println("GTI server error: request to read tag received from "+
					clientThread.getClientHost()+
					" but tagName atribute not found!");
			return;
		}
		int index = 0;
		try {
			index = Integer.parseInt(el.getAttribute("index"));
		} catch (Exception e) {}
		Object value = null;
		try { // to read tag value from the local gti:
			if (index==0) {
				value = gti.read(tagName);
			} else {
				value = gti.readAt(tagName,index);
			}
		} catch (Exception e) { // tag is not within the local GTI
			System.err.println("GTI server error: error occured when reading tag "+tagName+
					" on request from "+clientThread.getClientHost());
			System.err.println(e.getMessage());
			sendErrorToClient(clientThread, e.getMessage());
			return;
		}
		// value successfully read, send msg to client:
		String valueInString = toMessageText(value);
		sendMsgToClient(clientThread, READ_COMMAND, tagName, index,valueInString);
	}
	
	private void executeWrite(Element el, ClientThread clientThread) {
		String tagName = el.getAttribute("tagName");
		// check tag name:
		if (tagName.equals("")) {
			System.err.println("GTI server error: request to write tag received from "+
					clientThread.getClientHost()+
					" but tagName atribute not found!");
			return;
		}
		int index = 0;
		try {
			index = Integer.parseInt(el.getAttribute("index"));
		} catch (Exception e) {}
		Object value = null;
		try { 
			// get new tag val from xml:
			value = getTagValue(el);
		} catch (Exception e) { // error in parsing new tag value
			System.err.println("GTI client error: processing tag value change for "+tagName+" failed");
			e.printStackTrace();
			return;
		}
		// got value with no error, now try to write to tag:
		try {
			if (index==0) {
				if (value instanceof String) {
					gti.write(tagName, (String)value);
				} else {
					gti.write(tagName, value);
				}
			} else {
				if (value instanceof String) {
					gti.writeAt(tagName, (String)value, index);
				} else {
					gti.writeAt(tagName, value, index);
				}
			}
		} catch (Exception e) { // tag is not within the local GTI
			System.err.println("GTI server error: error occured when writing tag "+tagName+
					" on request from "+clientThread.getClientHost());
			System.err.println(e.getMessage());
			sendErrorToClient(clientThread, e.getMessage());
		}
	}
	
	/**
	 * sends message <code>errorMsg</code> to client
	 * @param clientThread client thread to send the message to
	 * @param errorMsg error message string
	 */
	private void sendErrorToClient(ClientThread clientThread, String errorMsg) {
		StringBuilder msg = new StringBuilder("<");
		msg.append(ERROR_COMMAND);
		msg.append(" message=\"");
		msg.append(XMLUtil.escape(String.valueOf(errorMsg)));
		msg.append("\"/>");
		clientThread.send(msg);
	}
	
	/**
	 * sends msg to <code>client</code>
	 * @param client client thread to send the message to
	 * @param command gti tag command to be sent to client: "subscribe", "unsubscribe" etc.
	 * @param tagName name of the tag
	 * @param index tag element index (zero if no index needed)
	 * @param value new tag value converted to string
	 */
	private void sendMsgToClient(ClientThread client, String command, String tagName, int index, String value) {
		StringBuilder msg = createMessage(command, tagName, index, value);
		client.send(msg);
	}
	
	/**
	 * Returns the tag value as the content of a message: a DefaultTagValueImpl value as its XML,
	 * any other value as its text, escaped, so that "a<b" arrives as "a<b".
	 * @param value tag value
	 * @return the content of the message
	 */
	public static String toMessageText(Object value) {
		String text = GenericTagInterface.convertObjectToString(value);
		return DefaultTagValueImpl.isInstanceOf(value) ? text : XMLUtil.escape(text);
	}

	/**
	 * creates message to be sent to client
	 * @param command gti tag command to be sent to client: "subscribe", "unsubscribe" etc.
	 * @param tagName name of the tag
	 * @param index tag element index (set it to zero if no index needed)
	 * @param value new tag value converted to string
	 * @return <code>StringBuilder</code> object with the message
	 */
	public static StringBuilder createMessage(String command, String tagName, int index, String value) {
		StringBuilder msg = new StringBuilder("<");
		msg.append(command);
		msg.append(" tagName=\"");
		msg.append(tagName);
		msg.append("\"");
		if (index!=0) {
			msg.append(" index=\"");
			msg.append(index);
			msg.append("\"");
		}
		if (value!=null) {
			msg.append(">");
			msg.append(value);
			msg.append("</");
			msg.append(command);
			msg.append(">");
		} else {
			msg.append("/>");
		}
		return msg;
	}
	
	
	/**
	 * Stops the Server
	 */
	public synchronized void stop() {
		status = RemoteGtiServer.CLOSED;
		// interrupt all client threads:
		while (clientThreads.size()>0) {
			interruptClientThread(clientThreads.getFirst());
		}
		// finally, try to close the server socket:
		try {
			status = RemoteGtiServer.CLOSED;
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			System.err.println("GTI server error: closing server socket failed.");
		}
	}

	
	/**
	 * Deregisters <code>clientThread</code> from the GTI, closes its connection,
	 * interrupts it and removes it from {@link #clientThreads}
	 * @param clientThread client thread to be closed
	 */
	private synchronized void interruptClientThread(ClientThread clientThread) {
		System.out.println("GTI server: connection closed for "+clientThread.getClientHostAndPort());
		// deregister client from GTI:
		gti.deregisterChangeListener(clientThread);
		// try to close the thread:
		clientThread.closeConnection();
		try {
			clientThread.interrupt();
		} catch (Exception e) {
			System.err.println("GTI server error: interrupting ClientThread failed for "+clientThread.getClientHost());
		}
		// remove this ClientThread instance from list:
		clientThreads.remove(clientThread);
	}
	
	/**
	 * Returns host address followed by ':' and the port, so other side can connect to the  server.
	 * Attention: this method try to retrieve address automatically and may produce wrong results. 
	 * @return host address followed by ':' and the port, so other side can connect to the  server
	 */
	public String getLocalAddress() {
		String result = ":";
		try {
			result = InetAddress.getLocalHost().getHostAddress()+":";
		} catch (UnknownHostException e) {}
		result += port;
		return result;
	}
	
	/**
	 * Sends messages to {@link ClientThread} client about all existing tags in GTI
	 * @param client client thread
	 */
	private void sendInit(ClientThread client) {
		StringBuilder msg = new StringBuilder("<");
		msg.append(TAGDESCRIPTORS_COMMAND);
		msg.append(">");
		msg.append(gti.getTagDescriptors().toXML());
		msg.append("</");
		msg.append(TAGDESCRIPTORS_COMMAND);
		msg.append(">");
		client.send(msg);
	}

	// ****************************** static methods for parsing info: *************************
	
	/**
	 * Retrieves new tag value from <code>el</code>. Uses {@link DefaultTagValueImpl#parseFromDOMElement(Element)}
	 * for element child nodes and the text content for text child nodes.
	 * @param el the xml DOM element to parse from
	 * @return Object representing new tag value
	 * @throws GenericTagInterfaceException if the single child node is neither an element nor text,
	 * or if the element does not parse as a tag value
	 */
	public static Object getTagValue(Element el) throws GenericTagInterfaceException {
		Object value = null;
		NodeList nl = el.getChildNodes();
		Node childNode;
		// if change of tag value does not contain exactly one child node
		// then return empty string
		if ((nl!=null)&&(nl.getLength()==1)) {
			childNode = nl.item(0);
		} else {
			return new String("");
		}
		if (childNode.getNodeType()==Node.ELEMENT_NODE) { // child node is valid tag value
			try {
				value = DefaultTagValueImpl.parseFromDOMElement((Element)childNode);
			} catch (Exception e) {
				throw new GenericTagInterfaceException(e);
			}
		} else if (childNode.getNodeType()==Node.TEXT_NODE) {
			// value is text node so call getElementTextNodeValue method
			value = XMLUtil.getElementTextNodeValue(el);
		} else {
			throw new GenericTagInterfaceException("received xml does not contain any child node with a tag value");
		}
		return value;
	}
}
