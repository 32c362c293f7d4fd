package com.ab.cip;

/**
 * Stand-in for the CIP library's path of logical segments (each a type and a value).
 */
public class EPath {

    public static final EPath EMPTY = new EPath(new int[0]);

    private final int[] segments;

    private EPath(int[] segments) {
        this.segments = segments;
    }

    public EPath appendLogical(byte type, int value) {
        int[] result = java.util.Arrays.copyOf(segments, segments.length + 2);
        result[segments.length] = type;
        result[segments.length + 1] = value;
        return new EPath(result);
    }
}
