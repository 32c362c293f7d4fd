package com.ab.gti.jucs;

/** Listener interface for tag value servers.
 */
public interface TagValueServerListener
{
    /**
     * Called by TagValueServer.tagValueChanged with the remote node URL, the tag name and the new
     * value.
     */
    public void tagValueChanged(String remoteNodeCipUrl, String tagName, Object value);
}
