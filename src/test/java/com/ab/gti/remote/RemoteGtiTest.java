/*
 * Starts a GTI that serves config/tags.xml on a free local port before each test, and closes the
 * server and any client after it. The tests check that a client made with -remote mirrors the
 * server's tags, values, array elements and change listeners. They also speak the line protocol
 * directly over a socket: the server first sends a tagDescriptors line, then answers each request
 * line with one reply line or an error element. Client writes are checked with await, which
 * retries for a time instead of checking once.
 */
package com.ab.gti.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagValueChangeListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A GTI serving the example's tags with -gtiServerPort, and its clients, in one JVM on 127.0.0.1.
 */
public class RemoteGtiTest {

    private GenericTagInterface server;
    /**
     * Null unless a test makes a client; exit closes it before the server.
     */
    private GenericTagInterface client;
    /**
     * Picked by freePort before each test and passed to the server as -gtiServerPort.
     */
    private int port;

    /**
     * Binding port 0 has the system choose an unused port, and closing the socket before returning
     * frees that port for the caller to bind.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to 5 s for the server's port to accept connections. */
    static void awaitListening(int port) throws Exception {
        // Takes 100 tries with 50 ms pauses; only ConnectException is retried, and if the port
        // never opens the loop ends without failing, so the caller fails later.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.net.ConnectException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Waits up to 5 s for the value to become the expected one. */
    static void await(Object expected, Callable<Object> value) throws Exception {
        // value is called once per try and once more for the assertion, so a failure reports the
        // value at the end of the wait; expected must not be null.
        for (int i = 0; i < 100 && !expected.equals(value.call()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, value.call());
    }

    @Before
    public void startServer() throws Exception {
        port = freePort();
        server = GenericTagInterface.createInstance(new String[] {"-file", "config/tags.xml", "-gtiServerPort", "" + port});
        // Waiting here keeps each test from connecting before the server's listener is open.
        awaitListening(port);
    }

    @After
    public void exit() {
        if (client != null) {
            client.exit();
        }
        server.exit();
    }

    @Test(timeout = 30000)
    public void remoteMirrorsEveryTagOfTheServer() throws Exception {
        client = GenericTagInterface.createInstance(new String[] {"-remote", "127.0.0.1:" + port});
        // The client knows all 10 tags of config/tags.xml and their current values as soon as it
        // connects, before any read.
        assertEquals(10, client.getTagDescriptors().size());
        assertEquals(Boolean.FALSE, client.getLastTagValue("bitTag"));
        assertEquals("unknown", client.getLastTagValue("valve"));

        server.writeInt("intTag", 5);
        assertEquals(5, client.readInt("intTag"));
        client.writeString("stringTag", "from client");
        await("from client", () -> server.readString("stringTag"));
        // text that XML markup uses goes both ways
        server.writeString("stringTag", "a < b & \"c\"");
        assertEquals("a < b & \"c\"", client.readString("stringTag"));
        client.writeString("stringTag", "<d>");
        await("<d>", () -> server.readString("stringTag"));
        // The custom tag is written as text, and the server's value is compared through its
        // toString.
        client.write("custom", "(1, 2.0, x)");
        await("(1, 2.0, x)", () -> server.read("custom").toString());

        // The value comes before the index: this puts 8 at element 1, which readIntAt reads back
        // with the index last.
        server.writeIntAt("intArray", 8, 1);
        assertEquals(8, client.readIntAt("intArray", 1));
        client.writeIntAt("intArray", 9, 2);
        await(9, () -> server.readIntAt("intArray", 2));

        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        TagValueChangeListener listener = new TagValueChangeListener() {
            public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
                heard.add(tagName + "=" + newValue);
            }
        };
        client.registerChangeListener("intTag", listener);
        // The pause lets the registration reach the server before the write, so the change to 11
        // is reported.
        Thread.sleep(200);
        server.writeInt("intTag", 11);
        assertEquals("intTag=11", heard.poll(5, TimeUnit.SECONDS));
        client.deregisterChangeListener("intTag", listener);
        // The same pause for the deregistration; afterwards no notification may arrive within 500
        // ms.
        Thread.sleep(200);
        server.writeInt("intTag", 12);
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void serverAnswersEachRequestOrAnError() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Writer out = new java.io.OutputStreamWriter(socket.getOutputStream());
            assertTrue(in.readLine().startsWith("<tagDescriptors><tagList>"));
            // Four requests go in one write, each ending in CRLF, and the server answers them in
            // the same order, one line each.
            out.write("<read tagName=\"intArray\" index=\"2\"/>\r\n<write tagName=\"nope\">5</write>\r\n<bogus/>\r\n"
                      + "<subscribe tagName=\"nope\"/>\r\n");
            out.flush();
            // Element 2 of intArray is still 0 because every test gets a new server.
            assertEquals("<read tagName=\"intArray\" index=\"2\">0</read>", in.readLine());
            assertEquals("<error message=\"Tag nope not found!\"/>", in.readLine());
            assertEquals("<error message=\"unknown command bogus\"/>", in.readLine());
            // A subscription failure carries the tag lookup's message after "subscription failed:
            // ".
            assertEquals("<error message=\"subscription failed: Tag nope not found!\"/>", in.readLine());
            out.write("<disconnect/>\r\n");
            out.flush();
            // After a disconnect request the server closes the connection, so readLine returns
            // null.
            assertNull(in.readLine());
        }
        // a client that goes without a disconnect is closed too
        try (Socket socket = new Socket("127.0.0.1", port)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            assertTrue(in.readLine().startsWith("<tagDescriptors><tagList>"));
            // Ending only the output sends end of stream without a disconnect request, and the 5 s
            // timeout bounds the wait for the server to close.
            socket.shutdownOutput();
            socket.setSoTimeout(5000);
            assertNull(in.readLine());
        }
    }

    @Test(timeout = 20000)
    public void readThatTheLostConnectionLeavesUnansweredFails() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            // The peer sends a descriptor list with one int tag x, reads one request line, then
            // closes without answering it.
            new Thread(() -> {
                try (Socket socket = peer.accept()) {
                    Writer out = new java.io.OutputStreamWriter(socket.getOutputStream());
                    out.write("<tagDescriptors><tagList><tag name=\"x\" dataType=\"int\"/></tagList></tagDescriptors>\r\n");
                    out.flush();
                    // the first read request, then the connection goes
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                } catch (Exception e) {
                }
            }).start();
            // Made with the constructor and connected by connectRemoteGTI, without createInstance.
            client = new GenericTagInterface();
            try {
                // The read sent while connecting is left unanswered when the peer closes, so
                // connectRemoteGTI must throw GenericTagInterfaceException; reaching fail means it
                // returned.
                client.connectRemoteGTI("127.0.0.1:" + peer.getLocalPort(), null);
                fail();
            } catch (GenericTagInterfaceException expected) {
            }
        }
    }

    @Test
    public void connectingWhereNothingListensFails() throws Exception {
        // freePort has just released this port, so nothing listens there.
        int closedPort = freePort();
        try {
            client = GenericTagInterface.createInstance(new String[] {"-remote", "127.0.0.1:" + closedPort});
            fail();
        } catch (GenericTagInterfaceException e) {
            assertEquals("GTI client error: cannot get I/O connection to 127.0.0.1:" + closedPort, e.getMessage());
        }
    }

    @Test
    public void tagFileWithRemotePhysicalTagsConnectsByItself() throws Exception {
        File file = File.createTempFile("remote", ".xml");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            // The mirror tag is linked to the server's intArray by the tagName and url parameters
            // of a remote physical tag, with the same array size of 3.
            writer.write("<tagList><tag name=\"mirror\" dataType=\"int\" arraySize=\"3\"><physicalTag descriptorClass=\""
                + RemoteGtiPhysicalTagDescriptor.class.getName() + "\"><parameters tagName=\"intArray\" url=\"127.0.0.1:"
                + port + "\"/></physicalTag></tag></tagList>");
        }
        client = GenericTagInterface.createInstance(new String[] {"-file", file.getPath()});
        server.write("intArray", "[3, 4, 5]");
        // Arrays are compared by their text from convertObjectToString.
        assertEquals("[3, 4, 5]", GenericTagInterface.convertObjectToString(client.read("mirror")));
        client.write("mirror", "[6, 7, 8]");
        await("[6, 7, 8]", () -> GenericTagInterface.convertObjectToString(server.read("intArray")));

        // mirroring the same GTI keeps the physical tag that the file's tag is linked with
        client.connectRemoteGTI("127.0.0.1:" + port, null);
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        client.registerChangeListener("mirror", (tagName, oldValue, newValue) ->
            heard.add(tagName + "=" + GenericTagInterface.convertObjectToString(newValue)));
        // The pause lets the subscription reach the server before the write.
        Thread.sleep(200);
        server.write("intArray", "[1, 2, 3]");
        // The notification carries the mirror tag's own name and the server's new array.
        assertEquals("mirror=[1, 2, 3]", heard.poll(5, TimeUnit.SECONDS));
    }
}
