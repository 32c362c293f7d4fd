package com.ab.cip;

/**
 * Stand-in for the CIP library's error for an attribute that an object does not have.
 */
public class UnsupportedAttributeException extends Exception {

    public UnsupportedAttributeException(short attributeId) {
        super("unsupported attribute " + attributeId);
    }
}
