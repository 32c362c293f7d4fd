/*
 * Runs a local CIP node that serves the tag value class and relays tag value changes passed to
 * tagValueChanged on to registered listeners. start builds and starts the node with default
 * settings and a DefaultTagValueClassImpl bound to this server, then clears the listener list,
 * which drops any listener added before start. stop relies on the node created by start.
 */
package com.ab.gti.jucs;

import com.ab.cip.CipBuilder;
import com.ab.cip.CipSystem;
import com.ab.cip.DefaultNodeImpl;
import com.ab.cip.NodeImpl;
import com.ab.gti.jucs.cip.DefaultTagValueClassImpl;
import com.ab.gti.jucs.cip.TagValueClass;

import java.util.LinkedList;
import java.util.ListIterator;

public class TagValueServer
{
    /**
     * Listeners are kept in registration order and guarded by the server's monitor, since every
     * method that touches the list is synchronized.
     */
    private final LinkedList<TagValueServerListener> listeners = new LinkedList<TagValueServerListener>();
    private NodeImpl node;
    
    public synchronized void start(CipSystem cipSystem,
                                   String    localCipNodeUrl) throws Exception {
        node = new DefaultNodeImpl(cipSystem, localCipNodeUrl);
        CipBuilder.configureNodeDefaults(node);
        node.registerClassImpl(TagValueClass.ID, new DefaultTagValueClassImpl(cipSystem, this)); 
        
        node.start();
        listeners.clear();
        System.out.println("CIP server listening on " + localCipNodeUrl);
    }
    
    public synchronized void stop() throws Exception {
        node.stop();
    }
    
    public synchronized void tagValueChanged(String remoteNodeCipUrl, String tagName, Object value)
    {
        ListIterator<TagValueServerListener> it = listeners.listIterator();
        // Listeners are called in the order they were added; one that throws stops the rest from
        // being called, and the exception reaches the caller.
        while(it.hasNext())
            it.next().tagValueChanged(remoteNodeCipUrl, tagName, value);
            
    }

    public synchronized void addListener(TagValueServerListener listener)
    {
        synchronized(listeners) {
            listeners.addLast(listener);
        }
    }
    
    public synchronized void removeListener(TagValueServerListener listener)
    {
        listeners.remove(listener);
    }
}
