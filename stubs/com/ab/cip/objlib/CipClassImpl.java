package com.ab.cip.objlib;

/**
 * Stand-in for the CIP library's implementation side of a class: it gives its instances by id.
 */
public interface CipClassImpl extends CipObject {

    public CipObjectImpl getInstanceImpl(int instanceId);
}
