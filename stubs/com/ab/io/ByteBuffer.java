package com.ab.io;

import java.nio.ByteOrder;

/**
 * Stand-in for the CIP library's byte buffer: reads the data of a CIP request little-endian, as
 * CIP lays it out, through java.nio.ByteBuffer.
 */
public class ByteBuffer {

    private final java.nio.ByteBuffer buffer;

    public ByteBuffer(byte[] data) {
        buffer = java.nio.ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getInt() {
        return buffer.getInt();
    }

    public long getLong() {
        return buffer.getLong();
    }

    public float getFloat() {
        return buffer.getFloat();
    }

    public byte get() {
        return buffer.get();
    }

    public ByteBuffer get(byte[] dst) {
        buffer.get(dst);
        return this;
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public int remaining() {
        return buffer.remaining();
    }
}
