package com.ab.logix.tags;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the CIP library's Logix tag: a tag of a stand-in controller (see Tags), held in
 * memory. A tag is a scalar (BOOL, SINT, INT, DINT, REAL, STRING), a one-dimensional array
 * ("DINT[3]", its elements reached with getMemberAt) or a structure (a type name of its own, its
 * members reached with getMember and members). The controller's tag table is a structure too.
 */
public class Tag {

    private final String name;
    private final String type;
    private final Tag[] elements;
    private final Map<String, Tag> members;
    private Object value;

    /**
     * A scalar tag holding the given value.
     */
    Tag(String name, String type, Object value) {
        this(name, type, null, null);
        this.value = value;
    }

    /**
     * An array tag (elements set) or a structure (members set).
     */
    Tag(String name, String type, Tag[] elements, Map<String, Tag> members) {
        this.name = name;
        this.type = type;
        this.elements = elements;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int[] getDimensions() {
        return elements == null ? new int[0] : new int[] {elements.length};
    }

    public Tag getMember(String memberName) throws TagNotFoundException {
        Tag member = members == null ? null : members.get(memberName);
        if (member == null) {
            throw new TagNotFoundException("tag " + name + " has no member " + memberName);
        }
        return member;
    }

    public Tag getMemberAt(int index) {
        return elements[index];
    }

    public Iterator<Tag> members() {
        return members == null ? Collections.<Tag>emptyIterator() : members.values().iterator();
    }

    public synchronized boolean readBoolean() {
        return (Boolean)value;
    }

    public synchronized byte readByte() {
        return (Byte)value;
    }

    public synchronized short readShort() {
        return (Short)value;
    }

    public synchronized int readInt() {
        return (Integer)value;
    }

    public synchronized float readFloat() {
        return (Float)value;
    }

    public synchronized String readString() {
        return (String)value;
    }

    public void writeBoolean(boolean newValue) {
        write(Boolean.valueOf(newValue));
    }

    public void writeByte(byte newValue) {
        write(Byte.valueOf(newValue));
    }

    public void writeShort(short newValue) {
        write(Short.valueOf(newValue));
    }

    public void writeInt(int newValue) {
        write(Integer.valueOf(newValue));
    }

    public void writeFloat(float newValue) {
        write(Float.valueOf(newValue));
    }

    public void writeString(String newValue) {
        write(newValue);
    }

    /**
     * The value of a scalar tag, as the read of its type gives it.
     */
    public synchronized Object getValue() {
        return value;
    }

    /**
     * Sets a scalar tag; the value must be of the tag's type.
     */
    public synchronized void write(Object newValue) {
        if (value == null || newValue == null || value.getClass() != newValue.getClass()) {
            throw new IllegalArgumentException("cannot write " + newValue + " to tag " + name + " of type " + type);
        }
        value = newValue;
    }
}
