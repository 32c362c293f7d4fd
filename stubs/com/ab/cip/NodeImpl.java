package com.ab.cip;

import com.ab.cip.objlib.CipClassImpl;

/**
 * Stand-in for the CIP library's local node: a server whose registered classes answer requests.
 */
public interface NodeImpl {

    public void registerClassImpl(int classId, CipClassImpl classImpl);

    public void start() throws Exception;

    public void stop() throws Exception;
}
