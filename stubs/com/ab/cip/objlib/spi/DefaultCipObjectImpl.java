package com.ab.cip.objlib.spi;

import com.ab.cip.CipSystem;
import com.ab.cip.objlib.CipObjectImpl;

/**
 * Stand-in for the CIP library's base of object instances; subclasses answer the requests.
 */
public abstract class DefaultCipObjectImpl implements CipObjectImpl {

    protected DefaultCipObjectImpl(CipSystem parent) {
    }
}
