package com.ab.cip.objlib;

/**
 * Stand-in for the CIP library's common type of CIP objects.
 */
public interface CipObject {
}
