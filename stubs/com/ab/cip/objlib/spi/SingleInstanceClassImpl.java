package com.ab.cip.objlib.spi;

import com.ab.cip.CipSystem;
import com.ab.cip.objlib.CipClassImpl;
import com.ab.cip.objlib.CipObjectImpl;

/**
 * Stand-in for the CIP library's class with one instance, instance 1.
 */
public class SingleInstanceClassImpl implements CipClassImpl {

    private final CipObjectImpl instance;

    public SingleInstanceClassImpl(CipSystem parent, CipObjectImpl instance) {
        this.instance = instance;
    }

    public CipObjectImpl getInstanceImpl(int instanceId) {
        return instanceId == 1 ? instance : null;
    }
}
