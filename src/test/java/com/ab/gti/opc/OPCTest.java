/*
 * Builds a temporary XML tag list from name, type and item triples, loads it into a new
 * GenericTagInterface, and checks that the tags read, write and poll the items of the OPC server
 * that the access path names. Each test calls load first, which sets the shared gti field, and
 * exit closes that instance after the test.
 */
package com.ab.gti.opc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagValueChangeListener;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import opcserver.OPCServer;

import org.junit.After;
import org.junit.Test;

/**
 * Tags on items of the stand-in OPC server. Each test uses an access path of its own.
 */
public class OPCTest {

    /**
     * Set only by load, so each test must call load before using it.
     */
    private GenericTagInterface gti;

    @After
    public void exit() {
        gti.exit();
    }

    /**
     * tags is read in triples of tag name, data type and OPC item name, so its length must be a
     * multiple of three or tags[i + 2] throws; for example "level", "float", "RealTag" gives one
     * float tag named level over item RealTag.
     */
    private void load(String accessPath, String... tags) throws Exception {
        StringBuilder xml = new StringBuilder("<tagList>");
        for (int i = 0; i < tags.length; i += 3) {
            xml.append("<tag name=\"" + tags[i] + "\" dataType=\"" + tags[i + 1] + "\"><physicalTag descriptorClass=\""
                + OPCPhysicalTagDescriptor.class.getName() + "\"><parameters itemName=\"" + tags[i + 2]
                + "\" accessPath=\"" + accessPath + "\"/></physicalTag></tag>");
        }
        File file = File.createTempFile("opc", ".xml");
        // The file lives until the JVM exits, not only until the test ends.
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(xml.append("</tagList>").toString());
        }
        // The tag file is passed with the same -file option a command line would use.
        gti = GenericTagInterface.createInstance(new String[] {"-file", file.getPath()});
    }

    @Test
    public void opcTagsReadAndWriteTheirItems() throws Exception {
        load("plc1", "level", "float", "RealTag", "name", "string", "StringTag", "count", "int", "DintTag");
        assertEquals(1.5f, gti.readFloat("level"), 0);
        assertEquals("hello", gti.readString("name"));
        gti.writeInt("count", 99);
        assertEquals(99, gti.readInt("count"));
        // Reading the item straight from the server under the same access path shows that the
        // write reached the item itself, not only the tag.
        assertEquals(99, OPCServer.connect("plc1").read("DintTag"));
    }

    @Test
    public void pollingBringsItemChangesToListeners() throws Exception {
        // Both tags name the item DintTag, so one change of that item should reach the listener
        // once for each tag.
        load("plc2", "count", "int", "DintTag", "again", "int", "DintTag");
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        gti.registerChangeListener(new TagValueChangeListener() {
            public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
                heard.add(tagName + "=" + newValue);
            }
        });
        gti.startPolling("plc2", 50);
        OPCServer.connect("plc2").write("DintTag", 5);
        String first = heard.poll(5, TimeUnit.SECONDS);
        String second = heard.poll(5, TimeUnit.SECONDS);
        // The two notifications may come in either order, so they are sorted before comparing;
        // "count=5" then "again=5" still gives "again=5 count=5".
        assertEquals("again=5 count=5", first.compareTo(second) < 0 ? first + " " + second : second + " " + first);
        gti.stopPolling("plc2");
        // The pause lets a poll that is already running finish, and clearing the queue drops
        // whatever it delivered, so only the write of 6 is tested.
        Thread.sleep(200);
        heard.clear();
        OPCServer.connect("plc2").write("DintTag", 6);
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void tagWhoseTypeDoesNotMatchItsItemIsRefused() throws Exception {
        // level declares int over the float item RealTag, so it is refused and has no descriptor,
        // while flag matches its item and still loads.
        load("plc3", "level", "int", "RealTag", "flag", "boolean", "BoolTag");
        assertNull(gti.getTagDescriptor("level"));
        assertEquals(true, gti.readBoolean("flag"));
    }
}
