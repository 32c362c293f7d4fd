package com.ab.logix.tags;

/**
 * Stand-in for the CIP library's error for a tag or member name that a Logix tag does not have.
 */
public class TagNotFoundException extends Exception {

    public TagNotFoundException(String message) {
        super(message);
    }
}
