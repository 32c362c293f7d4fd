/*
 * Checks that tags and values survive conversion. A TagList written by toXML and read back by
 * fromXML keeps each tag's name, type, array size, bit position, physical tag and bitset states,
 * and malformed tag XML throws GenericTagInterfaceException. DefaultTagValueImpl and the custom
 * value classes turn into text and back into equal objects, with convertStringToObject taking a
 * prototype value that gives the type to parse into.
 */
package com.ab.gti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ab.gti.jucs.JUCSPhysicalTagDescriptor;
import com.ab.gti.memory.MemoryPhysicalTagDescriptor;
import com.ab.gti.opc.OPCPhysicalTagDescriptor;
import com.ab.gti.remote.RemoteGtiPhysicalTagDescriptor;
import com.ab.gti.test.TagValueTest2;
import com.ab.gti.test.TagValueTest3;

import java.util.HashMap;

import org.junit.Test;

/**
 * Tag lists and tag values as XML and as text.
 */
public class TagXMLTest {

    @Test
    public void tagListSurvivesToXMLThenFromXML() throws Exception {
        TagList tags = TagList.fromFile("config/tags.xml");
        // Each extra tag wraps a physical tag descriptor's own toXML in a tag element, so that the
        // round trip also covers JUCS, remote GTI, OPC and memory descriptors.
        tags.add(TagDescriptor.fromXML(XMLUtil.parseFromString("<tag name=\"j\" dataType=\"int\">"
            + new JUCSPhysicalTagDescriptor("DintTag", "cip://2:127.0.0.1/1:1").toXML() + "</tag>").getDocumentElement()));
        tags.add(TagDescriptor.fromXML(XMLUtil.parseFromString("<tag name=\"r\" dataType=\"int\">"
            + new RemoteGtiPhysicalTagDescriptor("intTag", "127.0.0.1:4000").toXML() + "</tag>").getDocumentElement()));
        tags.add(TagDescriptor.fromXML(XMLUtil.parseFromString("<tag name=\"o\" dataType=\"int\">"
            + new OPCPhysicalTagDescriptor("DintTag", "plc").toXML() + "</tag>").getDocumentElement()));
        tags.add(TagDescriptor.fromXML(XMLUtil.parseFromString("<tag name=\"m\" dataType=\"int\">"
            + MemoryPhysicalTagDescriptor.toXMLDefault() + "</tag>").getDocumentElement()));

        // Tags are compared by position, so fromXML has to keep the document order.
        TagList copy = TagList.fromXML(tags.toXML());
        assertEquals(tags.size(), copy.size());
        for (int i = 0; i < tags.size(); i++) {
            TagDescriptor tag = tags.get(i);
            TagDescriptor tagCopy = copy.get(i);
            assertEquals(tag.getName(), tagCopy.getName());
            assertEquals(tag.getDataType(), tagCopy.getDataType());
            assertEquals(tag.getArraySize(), tagCopy.getArraySize());
            assertEquals(tag.getBitPosition(), tagCopy.getBitPosition());
            assertEquals(tag.getPhysicalTagDescriptor().getInfo(), tagCopy.getPhysicalTagDescriptor().getInfo());
        }
        BitSet valve = copy.getTagDescriptor("valve").getBitSet();
        assertEquals(2, valve.size());
        // For the valve states from the example file, the raw value 2 matches closed, 5 matches
        // open, and 3 matches neither, which gives BitSet.UNKNOWN.
        assertEquals("closed", valve.matchState(2));
        assertEquals("open", valve.matchState(5));
        assertEquals(BitSet.UNKNOWN, valve.matchState(3));
        // getInfo takes a form per driver: tag@address for JUCS and remote GTI, (server)tag for
        // OPC, and @mem for a memory tag such as the example's intTag.
        assertEquals("DintTag@cip://2:127.0.0.1/1:1", copy.getTagDescriptor("j").getPhysicalTagDescriptor().getInfo());
        assertEquals("intTag@127.0.0.1:4000", copy.getTagDescriptor("r").getPhysicalTagDescriptor().getInfo());
        assertEquals("(plc)DintTag", copy.getTagDescriptor("o").getPhysicalTagDescriptor().getInfo());
        assertEquals("@mem", copy.getTagDescriptor("intTag").getPhysicalTagDescriptor().getInfo());
    }

    @Test
    public void badTagXMLIsRefused() throws Exception {
        // Each one must throw: a list with no tags, a tag without a name, an unknown data type
        // class, bit and bitset tags with nothing more, a JUCS physical tag without parameters,
        // and a root element other than tagList.
        String[] bad = {
            "<tagList/>",
            "<tagList><tag dataType=\"int\"/></tagList>",
            "<tagList><tag name=\"a\" dataType=\"no.such.Type\"/></tagList>",
            "<tagList><tag name=\"a\" dataType=\"bit\"/></tagList>",
            "<tagList><tag name=\"a\" dataType=\"bitset\"/></tagList>",
            "<tagList><tag name=\"a\" dataType=\"int\"><physicalTag descriptorClass=\""
                + JUCSPhysicalTagDescriptor.class.getName() + "\"/></tag></tagList>",
            "<other/>"};
        for (String xml : bad) {
            try {
                TagList.fromXML(xml);
                fail(xml);
            } catch (GenericTagInterfaceException expected) {
            }
        }
    }

    @Test
    public void defaultTagValueSurvivesToStringThenParse() throws Exception {
        DefaultTagValueImpl inner = new DefaultTagValueImpl();
        inner.putValue("speed", 1.5f);
        HashMap<String, Object> elements = new HashMap<String, Object>();
        elements.put("count", 3);
        elements.put("name", "pump");
        // The key and the value carry quotes, angle brackets, an ampersand and an apostrophe, so
        // the text form must escape them and read them back.
        elements.put("a \"<note>\"", "x < y & 'z'");
        elements.put("flags", new Object[] {true, false});
        elements.put("motor", inner);
        elements.put("motors", new DefaultTagValueImpl[] {(DefaultTagValueImpl)inner.clone(), (DefaultTagValueImpl)inner.clone()});
        DefaultTagValueImpl value = new DefaultTagValueImpl(elements);

        // Equality is checked in both directions, and again through convertStringToObject with the
        // original value as the prototype.
        Object parsed = DefaultTagValueImpl.parseFromStringStatic(value.toString());
        assertEquals(value, parsed);
        assertEquals(parsed, value);
        assertEquals(value, GenericTagInterface.convertStringToObject(value, value.toString()));

        // After the clone, changing inner changes value, which holds inner itself, but not copy,
        // whose motor keeps speed 1.5; so clone copies nested values instead of sharing them.
        DefaultTagValueImpl copy = (DefaultTagValueImpl)value.clone();
        inner.putValue("speed", 2f);
        assertFalse(value.equals(copy));
        assertEquals(1.5f, ((DefaultTagValueImpl)copy.getValue("motor")).getValue("speed"));

        DefaultTagValueImpl[] array = {copy, value};
        // An array of DefaultTagValueImpl is written in list form and parses back into an equal
        // array.
        String arrayText = GenericTagInterface.convertObjectToString(array);
        assertArrayEquals(array, (Object[])DefaultTagValueImpl.parseFromStringStatic(arrayText));
    }

    @Test
    public void customValuesConvertToAndFromText() throws Exception {
        TagValueTest3 value = new TagValueTest3();
        value.element1[1] = new TagValueTest2((byte)4, new int[] {7, 8, 9});
        String text = GenericTagInterface.convertObjectToString(value);
        // Structures print as their fields in parentheses and arrays print in brackets, nested: a
        // triple, then a list of three (byte, int list) pairs, the second of which is the one set
        // above.
        assertEquals("((0, 3.14, test), [(0, [0, 0, 0]), (4, [7, 8, 9]), (0, [0, 0, 0])])", text);
        assertEquals(value, GenericTagInterface.convertStringToObject(new TagValueTest3(), text));

        Object[] pair = {new TagValueTest2(), new TagValueTest2()};
        // The prototype gives the element type, but the length follows the text: here the second
        // element becomes (2, [4, 5, 6]).
        Object[] parsed = (Object[])GenericTagInterface.convertStringToObject(pair, "[(1, [1, 2, 3]), (2, [4, 5, 6])]");
        assertEquals(new TagValueTest2((byte)2, new int[] {4, 5, 6}), parsed[1]);
        // "[]" gives length 0 even with a one-element prototype, and plain strings need no quotes
        // and keep their inner spaces.
        assertEquals(0, ((Object[])GenericTagInterface.convertStringToObject(new Object[] {1}, "[]")).length);
        assertArrayEquals(new Object[] {"x", "y z"}, (Object[])GenericTagInterface.convertStringToObject(new Object[] {"a", "b"}, "[x, y z]"));
    }
}
