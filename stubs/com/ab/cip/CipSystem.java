package com.ab.cip;

import java.util.Hashtable;

/**
 * Stand-in for the CIP library's CIP system: hands out proxies of remote nodes, which reach the
 * stand-in controllers of com.ab.logix.tags.Tags. The stand-in needs none of the configuration.
 */
public class CipSystem {

    public CipSystem(Hashtable environment) {
    }

    public NodeProxy getRemoteNode(String cipNodeUrl) {
        return new NodeProxy(cipNodeUrl);
    }
}
