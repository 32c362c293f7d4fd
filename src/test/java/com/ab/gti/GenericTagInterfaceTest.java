/*
 * Drives one GenericTagInterface, built by createInstance from "-file config/tags.xml", through
 * its public calls: typed and string reads and writes, element access on arrays, bit and bitset
 * tags, delayed writes, value and tag-set listeners, drivers, argument checks and shutdown. Each
 * test gets a fresh instance from loadExample, and exit ends it afterwards, so values written by
 * one test never reach the next. Changes that the tests wait for instead of reading at once, such
 * as bitset states and delayed writes, go through awaitLastValue.
 */
package com.ab.gti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ab.gti.memory.MemoryPhysicalTag;
import com.ab.gti.test.TagValueTest1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The program's start and the tag calls, on the example config/tags.xml as main loads it.
 */
public class GenericTagInterfaceTest {

    private GenericTagInterface gti;

    @Before
    public void loadExample() throws Exception {
        gti = GenericTagInterface.createInstance(new String[] {"-file", "config/tags.xml"});
    }

    @After
    public void exit() {
        gti.exit();
    }

    /** Waits up to 5 s for the tag's last value to become the expected one. */
    private void awaitLastValue(String tagName, Object expected) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which bounds the wait near 5 s, and stops early
        // once the value matches; expected stands on the left so that a null last value does not
        // end the loop with an exception.
        for (int i = 0; i < 100 && !expected.equals(gti.getLastTagValue(tagName)); i++) {
            Thread.sleep(50);
        }
        // Asserts once more after the loop, so a timeout fails with the expected and actual values
        // instead of passing silently.
        assertEquals(expected, gti.getLastTagValue(tagName));
    }

    @Test
    public void exampleLoadsEveryKindOfTagWithItsDefault() throws Exception {
        // The example file holds ten tags, and each one checked here starts at its type's zero or
        // empty value; the bitset tag valve starts in no named state, so its last value is
        // BitSet.UNKNOWN.
        assertEquals(10, gti.getTagDescriptors().size());
        assertFalse(gti.readBoolean("boolTag"));
        assertEquals(0, gti.readByte("byteTag"));
        assertEquals(0, gti.readShort("shortTag"));
        assertEquals(0, gti.readInt("intTag"));
        assertEquals(0f, gti.readFloat("floatTag"), 0);
        assertEquals("", gti.readString("stringTag"));
        assertEquals(0, gti.readIntAt("intArray", 2));
        // bitTag is checked through getLastTagValue, which holds the bit as a Boolean; read would
        // give the whole physical value instead.
        assertEquals(Boolean.FALSE, gti.getLastTagValue("bitTag"));
        assertEquals(BitSet.UNKNOWN, gti.getLastTagValue("valve"));
        assertEquals(new TagValueTest1(), gti.read("custom"));
    }

    @Test
    public void typedAndStringWritesReadBack() throws Exception {
        gti.writeBoolean("boolTag", true);
        gti.writeByte("byteTag", (byte)-3);
        gti.writeShort("shortTag", (short)300);
        gti.writeInt("intTag", 70000);
        gti.writeFloat("floatTag", 1.5f);
        gti.writeString("stringTag", "abc");
        assertTrue(gti.readBoolean("boolTag"));
        assertEquals(-3, gti.readByte("byteTag"));
        assertEquals(300, gti.readShort("shortTag"));
        assertEquals(70000, gti.readInt("intTag"));
        assertEquals(1.5f, gti.readFloat("floatTag"), 0);
        assertEquals("abc", gti.readString("stringTag"));

        // String writes are parsed by the tag's own data type: "false" for a boolean, "[1, 2, 3]"
        // for an array in list form, and "(5, 2.5, text)" for the three fields of the custom value
        // type, in order.
        gti.write("boolTag", "false");
        gti.write("intTag", "42");
        gti.write("floatTag", "2.25");
        gti.write("stringTag", "x y");
        gti.write("intArray", "[1, 2, 3]");
        gti.write("custom", "(5, 2.5, text)");
        assertFalse(gti.readBoolean("boolTag"));
        assertEquals(42, gti.readInt("intTag"));
        assertEquals(2.25f, gti.readFloat("floatTag"), 0);
        assertEquals("x y", gti.readString("stringTag"));
        // An int array tag reads back as an Object[] of boxed Integers, so it is compared with an
        // Object[] and not with an int[].
        assertArrayEquals(new Object[] {1, 2, 3}, (Object[])gti.read("intArray"));
        assertEquals(new TagValueTest1(5, 2.5f, "text"), gti.read("custom"));
    }

    @Test
    public void writesOfTheWrongTypeOrToUnknownTagsAreRefused() throws Exception {
        try {
            // Text that does not parse as the tag's type is refused with
            // UnsupportedOperationException.
            gti.write("intTag", "4x");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // The cast to Object picks the typed write overload, so a String on an int tag fails
            // the type check with GenericTagInterfaceException and is never parsed.
            gti.write("intTag", (Object)"4");
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
        try {
            // Two elements for the three-element intArray are refused.
            gti.write("intArray", new Object[] {1, 2});
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
        try {
            gti.readFloat("intTag");
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
        try {
            gti.read("missing");
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
        // None of the refused calls changed intTag, which still holds its default of 0.
        assertEquals(0, gti.readInt("intTag"));
    }

    @Test
    public void bitAndBitSetWritesSetTheirBits() throws Exception {
        gti.writeBit("bitTag", 1);
        assertEquals(Boolean.TRUE, gti.getLastTagValue("bitTag"));
        // read returns the whole physical value behind the bit, here 4, while getLastTagValue
        // holds only the bit as a Boolean.
        assertEquals(4, gti.read("bitTag"));
        // string writes take the formatted value (a Boolean, a state name)
        gti.write("bitTag", "false");
        assertEquals(Boolean.FALSE, gti.getLastTagValue("bitTag"));
        // The numeric string "1" sets the bit, just as "false" cleared it.
        gti.write("bitTag", "1");
        assertEquals(Boolean.TRUE, gti.getLastTagValue("bitTag"));

        gti.writeBitSet("valve", "open");
        // The test waits for the state instead of reading it at once, because bitset writes run on
        // their own LTI-WriteBitSet- thread (see exitEndsTheNotifyThreadAndTheBitSetThreads).
        awaitLastValue("valve", "open");
        gti.write("valve", "closed");
        awaitLastValue("valve", "closed");
        try {
            // A state name that the bitset does not define is refused, and so is a state write to
            // a tag that has no bitset.
            gti.writeBitSet("valve", "ajar");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            gti.writeBitSet("intTag", "open");
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        // a Boolean physical value holds bit 0
        Tag flag = new Tag(new TagDescriptor("flag", TagDescriptor.BIT, 0, null, 0), gti);
        // The tag is linked to an in-memory physical tag holding FALSE, without a first read;
        // after writeBit, read returns the Boolean itself, not an integer as it does for bitTag.
        MemoryPhysicalTag flagValue = new MemoryPhysicalTag();
        flagValue.write(Boolean.FALSE);
        flag.linkWithPhysicalTagNoRead(flagValue);
        gti.addTag(flag);
        gti.writeBit("flag", 1);
        assertEquals(Boolean.TRUE, gti.read("flag"));
        assertEquals(Boolean.TRUE, gti.getLastTagValue("flag"));
    }

    @Test
    public void bitSetStateWithDelayWritesBitByBit() throws Exception {
        // The state on sets bit 0 and bit 3, with delay="100" between them; once both are written,
        // the raw value is 1 + 8 = 9.
        TagList tags = TagList.fromXML("<tagList><tag name=\"slow\" dataType=\"bitset\"><bitSet>"
            + "<state name=\"on\" delay=\"100\"><bit position=\"0\" value=\"1\"/><bit position=\"3\" value=\"1\"/></state>"
            + "</bitSet></tag></tagList>");
        gti.addTags(tags, null);
        gti.writeBitSet("slow", "on");
        awaitLastValue("slow", "on");
        assertEquals(9, gti.read("slow"));

        // writeDelay returns before the value is written: intTag still reads 0 right after the
        // call, and 7 shows up only later.
        gti.writeDelay("intTag", "7", 100);
        assertEquals(0, gti.readInt("intTag"));
        awaitLastValue("intTag", 7);
    }

    @Test
    public void readAtAndWriteAtReachOneElement() throws Exception {
        // Writes elements 1, 2 and 0 of the three-element intArray, one by typed int and two by
        // string, and each element reads back its own write.
        gti.writeIntAt("intArray", 5, 1);
        gti.writeAt("intArray", "6", 2);
        gti.writeAt("intArray", "4", 0);
        assertEquals(5, gti.readIntAt("intArray", 1));
        assertEquals(6, gti.readAt("intArray", 2));
        assertEquals(4, gti.readIntAt("intArray", 0));
        try {
            // Index 3 is one past the end of intArray, so the read throws; element access on the
            // scalar intTag is refused as well.
            gti.readAt("intArray", 3);
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
        try {
            gti.writeAt("intTag", "1", 0);
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
    }

    @Test
    public void valueListenersHearOldAndNewValueOnTheNotifyThread() throws Exception {
        // Records the thread name, tag, old value and new value of each call, so that order,
        // content and the notifying thread can all be asserted.
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        TagValueChangeListener listener = new TagValueChangeListener() {
            public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
                heard.add(Thread.currentThread().getName() + " " + tagName + " " + oldValue + "->" + newValue);
            }
        };
        // The same listener is registered both for intTag and for every tag, and the writes
        // include a repeat of the value 3.
        gti.registerChangeListener("intTag", listener);
        gti.registerChangeListener(listener);
        gti.writeInt("intTag", 3);
        gti.writeBit("bitTag", 1);
        gti.writeInt("intTag", 3);
        assertEquals("GTI-NotifyListeners intTag 0->3", heard.poll(5, TimeUnit.SECONDS));
        assertEquals("GTI-NotifyListeners bitTag false->true", heard.poll(5, TimeUnit.SECONDS));

        gti.deregisterChangeListener(listener);
        gti.writeInt("intTag", 4);
        // The empty poll shows that nothing else was queued: no second call for the doubly
        // registered intTag write, none for writing 3 again, and none for 4 after deregistering.
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
        try {
            // Registering for a tag that does not exist is refused.
            gti.registerChangeListener("missing", listener);
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
    }

    @Test
    public void tagsAreAddedAndRemovedAndTheirListenersTold() throws Exception {
        final List<Integer> sizes = new ArrayList<Integer>();
        // Records the tag count, read inside the callback, each time the set of tags changes.
        gti.registerTagChangeListener(new TagChangeListener() {
            public void tagChange() {
                sizes.add(gti.getTagDescriptors().size());
            }
        });
        gti.addTag(TagDescriptor.createDefaultTagDescriptor("extra", "float", 2), null);
        // A second add under an existing name keeps the first tag: the data type stays FLOAT, and
        // the sizes list shows that no tag change was fired.
        gti.addTag(TagDescriptor.createDefaultTagDescriptor("extra", "int", 0), null);
        assertEquals(TagDescriptor.FLOAT, gti.getTagDescriptor("extra").getDataType());
        gti.removeTag("extra");
        assertNull(gti.getTagDescriptor("extra"));
        // Exactly two changes: the add (10 + 1 = 11) and the remove (back to 10).
        assertEquals(2, sizes.size());
        assertEquals(11, (int)sizes.get(0));
        assertEquals(10, (int)sizes.get(1));
        try {
            gti.removeTag("extra");
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
    }

    @Test
    public void helpGivesNullAndBadArgumentsThrow() throws Exception {
        // "-help" makes createInstance return null instead of an instance.
        assertNull(GenericTagInterface.createInstance(new String[] {"-help"}));
        // Each option here lacks the value it needs, or, for -gtiServerPort, has a value that is
        // not a number; an empty argument array is refused too.
        String[][] bad = {{}, {"-file"}, {"-gtiServerPort", "40a0"}, {"-remote"}, {"-jucs"}, {"-cipConfig"}};
        for (String[] args : bad) {
            try {
                GenericTagInterface.createInstance(args);
                fail(String.join(" ", args));
            } catch (GenericTagInterfaceException expected) {
            }
        }
    }

    /** Counts its closes. */
    public static class CountingDriver extends DeviceDriver {
        /**
         * Static, so closes of CountingDriver and of its subclass OtherDriver add to one count;
         * the test resets it because it outlives a single test.
         */
        static int closes;

        public static DeviceDriver init(Object parameters) {
            return new CountingDriver();
        }

        public void close(Object parameters) {
            closes++;
        }
    }

    /** Another driver. */
    public static class OtherDriver extends CountingDriver {
        public static DeviceDriver init(Object parameters) {
            return new OtherDriver();
        }
    }

    @Test
    public void closeDriverClosesTheNamedDriverOnly() throws Exception {
        CountingDriver.closes = 0;
        gti.initDriver(CountingDriver.class.getName(), null);
        gti.initDriver(OtherDriver.class.getName(), null);
        assertTrue(gti.getDriver(OtherDriver.class.getName()) instanceof OtherDriver);
        // Closing by name closes one driver, taking the count from 0 to 1.
        gti.closeDriver(CountingDriver.class.getName(), null);
        assertEquals(1, CountingDriver.closes);
        // exit adds two more closes, which brings the count to 3.
        gti.exit();
        assertEquals(3, CountingDriver.closes);
        try {
            // String is not a DeviceDriver, so initDriver refuses it.
            gti.initDriver(String.class.getName(), null);
            fail();
        } catch (GenericTagInterfaceException expected) {
        }
    }

    @Test
    public void exitEndsTheNotifyThreadAndTheBitSetThreads() throws Exception {
        // The threads alive before the second instance starts, so that only the threads it creates
        // are counted.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        GenericTagInterface other = GenericTagInterface.createInstance(new String[] {"-file", "config/tags.xml"});
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ((thread.getName().equals("GTI-NotifyListeners") || thread.getName().startsWith("LTI-WriteBitSet-"))
                && !before.contains(thread)) {
                threads.add(thread);
            }
        }
        // The fresh instance on the example file starts exactly two threads with these names.
        assertEquals(2, threads.size());
        other.exit();
        for (Thread thread : threads) {
            // join returns after 5 s even if the thread still runs, so isAlive decides whether
            // exit ended it.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
