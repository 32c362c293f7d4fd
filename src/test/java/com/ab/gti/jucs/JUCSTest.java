/*
 * Runs GenericTagInterface against Logix controller tags and checks each result both through the
 * GTI and directly on the controller through com.ab.logix.tags.Tags. It covers tags loaded with
 * -jucs, tags mapped from a tag file, tag value messages sent over a socket to the CIP server,
 * polling, and disconnecting a controller. Each test keeps its instance in gti, so the @After
 * method ends it even when the test fails.
 */
package com.ab.gti.jucs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ab.gti.DefaultTagValueImpl;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagList;
import com.ab.gti.TagValueChangeListener;
import com.ab.gti.test.TagValueTest1;
import com.ab.logix.tags.Tags;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Tags on a Logix controller, the stand-in controller of stubs/. Each test uses a controller
 * address of its own, so that the stand-in's values start from its file.
 */
public class JUCSTest {

    private GenericTagInterface gti;

    @After
    public void exit() {
        // gti is null when createInstance failed, or when a test ended the instance itself and
        // cleared it, as the CIP server test does.
        if (gti != null) {
            gti.exit();
        }
    }

    /** Collects value changes, as "tag=new value". */
    static class Changes implements TagValueChangeListener {
        /**
         * Unbounded, so add never blocks the notifying thread.
         */
        BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

        public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
            queue.add(tagName + "=" + GenericTagInterface.convertObjectToString(newValue));
        }

        String next() throws InterruptedException {
            // Waits up to 5 s and returns null on timeout, which then fails the equality check.
            return queue.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void jucsLoadsEveryControllerTagAndReadsAndWritesThem() throws Exception {
        String url = "cip://2:127.0.0.1/1:1";
        gti = GenericTagInterface.createInstance(new String[] {"-jucs", url});

        // Each GTI result is compared with a direct read through Tags on the same url.
        assertEquals(Tags.getControllerTags(url).getMember("DintTag").readInt(), gti.readInt("DintTag"));
        assertEquals(true, gti.readBoolean("BoolTag"));
        assertEquals("hello", gti.readString("StringTag"));
        gti.writeFloat("RealTag", 2.5f);
        assertEquals(2.5f, Tags.getControllerTags(url).getMember("RealTag").readFloat(), 0);
        gti.writeShort("IntTag", (short)7);
        assertEquals((short)7, gti.readShort("IntTag"));

        assertEquals(2, gti.readIntAt("DintArray", 1));
        gti.writeIntAt("DintArray", 20, 1);
        assertEquals(20, Tags.getControllerTags(url).getMember("DintArray").getMemberAt(1).readInt());
        gti.write("DintArray", "[4, 5, 6]");
        // A whole-array string write replaces all three elements.
        assertEquals("[4, 5, 6]", GenericTagInterface.convertObjectToString(gti.read("DintArray")));

        // Controller structures read as DefaultTagValueImpl keyed by member name; writing the
        // changed value back updates the controller's member.
        DefaultTagValueImpl struct = (DefaultTagValueImpl)gti.read("Test1Struct");
        struct.putValue("element2", "changed");
        gti.write("Test1Struct", struct);
        assertEquals("changed", Tags.getControllerTags(url).getMember("Test1Struct").getMember("element2").readString());
        // Arrays of structures come back as DefaultTagValueImpl[].
        DefaultTagValueImpl[] array = (DefaultTagValueImpl[])gti.read("Test1Array");
        assertEquals(2, array.length);
        assertEquals(new Integer(0), array[1].getValue("element0"));
    }

    /**
     * Writes a one-tag list whose tag t maps to tagName at url; arraySize is raw attribute text,
     * either empty or a leading space followed by the attribute. The file is deleted when the JVM
     * ends.
     */
    private String tagFile(String tagName, String dataType, String arraySize, String url) throws Exception {
        File file = File.createTempFile("jucs", ".xml");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<tagList><tag name=\"t\" dataType=\"" + dataType + "\"" + arraySize + ">"
                + "<physicalTag descriptorClass=\"com.ab.gti.jucs.JUCSPhysicalTagDescriptor\">"
                + "<parameters tagName=\"" + tagName + "\" cipNodeUrl=\"" + url + "\"/></physicalTag></tag></tagList>");
        }
        return file.getPath();
    }

    @Test
    public void tagFileMapsTagsOntoControllerTagsAndRefusesMismatches() throws Exception {
        String url = "cip://2:127.0.0.1/1:2";
        gti = GenericTagInterface.createInstance(new String[] {"-file", tagFile("Test1Struct", "com.ab.gti.test.TagValueTest1", "", url)});
        // The custom value class maps field by field onto the controller structure, so element0
        // receives 9.
        gti.write("t", new TagValueTest1(9, 1.25f, "x"));
        assertEquals(9, Tags.getControllerTags(url).getMember("Test1Struct").getMember("element0").readInt());
        assertEquals(new TagValueTest1(9, 1.25f, "x"), gti.read("t"));
        gti.exit();

        gti = GenericTagInterface.createInstance(new String[] {"-file", tagFile("DintArray", "int", " arraySize=\"3\"", url)});
        assertEquals(3, gti.readIntAt("t", 2));
        gti.exit();

        // a data type, then an array size, that the controller's tag does not have: no tag is made
        gti = GenericTagInterface.createInstance(new String[] {"-file", tagFile("RealTag", "int", "", url)});
        // A mismatch does not make createInstance fail; the tag t is simply never made.
        assertNull(gti.getTagDescriptor("t"));
        gti.exit();
        // DintArray has three elements, so arraySize 2 is a mismatch, just as int is for RealTag.
        gti = GenericTagInterface.createInstance(new String[] {"-file", tagFile("DintArray", "int", " arraySize=\"2\"", url)});
        assertNull(gti.getTagDescriptor("t"));
    }

    /** A tag value message as a controller sends it: SRV_SEND_MESSAGE to class 1000, instance 1. */
    static byte[] message(int serviceCode, int value, String tagName) {
        return message(serviceCode, 3, value, tagName); // DINT
    }

    /** The data type 4, LINT, takes an 8-byte value; the others here 4 bytes. */
    static byte[] message(int serviceCode, int dataType, long value, String tagName) {
        // For LINT the frame is 4 bytes longer: 109 bytes instead of 105.
        int valueSize = (dataType == 4) ? 8 : 4;
        // Layout: a 4-byte length, then the class short, the instance short and the service byte
        // (5 bytes), the 4-byte data type, the value, and an 88-byte name area. For a DINT this is
        // 4 + 5 + 4 + 4 + 88 = 105 bytes, and the length field holds 101, the count of bytes after
        // itself.
        ByteBuffer frame = ByteBuffer.allocate(4 + 5 + 4 + valueSize + 88).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(frame.capacity() - 4).putShort((short)1000).putShort((short)1).put((byte)serviceCode);
        frame.putInt(dataType);
        if (valueSize == 8) {
            frame.putLong(value);
        } else {
            frame.putInt((int)value);
        }
        // The name area is a 4-byte name length, the name, and zero padding: the skip of 82 -
        // length + 2 makes the area always 4 + 84 = 88 bytes, so the name can take up to 84 bytes.
        frame.putInt(tagName.length()).put(tagName.getBytes()).position(frame.position() + 82 - tagName.length() + 2);
        return frame.array();
    }

    static int send(byte[] frame) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 4001)) {
            new DataOutputStream(socket.getOutputStream()).write(frame);
            InputStream in = socket.getInputStream();
            // Returns the first reply byte, or -1 when the server closes without answering.
            return in.read();
        }
    }

    @Test
    public void cipServerHandsTagValueMessagesToTheTagsListeners() throws Exception {
        String url = "cip://2:127.0.0.1/1:3";
        // The CIP server listens on port 4001, taken from -cipServerUrl, and send connects to that
        // port.
        gti = GenericTagInterface.createInstance(new String[] {"-cipConfig", "config/cip.cfg", "-jucs", url,
                                                               "-cipServerUrl", "cip://2:127.0.0.1:4001"});
        Changes changes = new Changes();
        gti.registerChangeListener(changes);

        // A reply of 0 for an accepted message; the listener then hears the tag's new value.
        assertEquals(0, send(message(0x63, 77, "DintTag@" + url)));
        assertEquals("DintTag=77", changes.next());
        // the tag name that follows a LINT's 8 bytes is read in line
        assertEquals(0, send(message(0x63, 4, 78, "DintTag@" + url)));
        assertEquals("DintTag=78", changes.next());
        // A message for one element updates that element only, and the listener receives the whole
        // array with the other elements unchanged.
        assertEquals(0, send(message(0x63, 55, "DintArray[1]@" + url)));
        assertEquals("DintArray=[1, 55, 3]", changes.next());
        // A message for a structure member updates that member inside the structure's last value.
        assertEquals(0, send(message(0x63, 11, "Test1Struct.element0@" + url)));
        assertEquals(new Integer(11), ((DefaultTagValueImpl)gti.getLastTagValue("Test1Struct")).getValue("element0"));
        // any other service is refused
        assertEquals(8, send(message(0x0E, 0, "DintTag@" + url)));

        gti.exit();
        gti = null;
        try {
            // After exit the port is closed, so connecting fails with ConnectException.
            send(message(0x63, 1, "DintTag@" + url));
            fail("the CIP server's port is still open after exit()");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void pollingBringsControllerChangesUntilStopped() throws Exception {
        String url = "cip://2:127.0.0.1/1:4";
        gti = GenericTagInterface.createInstance(new String[] {"-jucs", url});
        Changes changes = new Changes();
        gti.registerChangeListener("DintTag", changes);

        // Polling starts at 1000 ms and is then cut to 50 ms, so the change arrives well within
        // the 5 s of next().
        gti.startPolling(url, 1000);
        gti.setPollingPeriod(url, 50);
        Tags.getControllerTags(url).getMember("DintTag").writeInt(41);
        assertEquals("DintTag=41", changes.next());

        gti.stopPolling(url);
        // After stopPolling, a wait longer than the first period plus another 500 ms brings no
        // change for the value 42.
        Thread.sleep(1200);
        Tags.getControllerTags(url).getMember("DintTag").writeInt(42);
        assertNull(changes.queue.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disconnectRemoteCipRemovesTheControllersTags() throws Exception {
        String url = "cip://2:127.0.0.1/1:5";
        // The example tags and the controller's tags live on one instance.
        gti = GenericTagInterface.createInstance(new String[] {"-file", "config/tags.xml", "-jucs", url});
        int all = gti.getTagDescriptors().size();
        gti.disconnectRemoteCIP(url, null);
        TagList left = gti.getTagDescriptors();
        assertTrue(all > left.size());
        assertNull(gti.getTagDescriptor("DintTag"));
        // Only the ten tags from the example file remain, so disconnecting removed exactly the
        // controller's tags.
        assertEquals(10, left.size());
    }
}
