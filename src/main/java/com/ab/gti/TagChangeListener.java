package com.ab.gti;

/**
 * Signals a structural change to a tag, separate from the value changes reported to
 * TagValueChangeListener.
 */
public interface TagChangeListener {
    
    /**
     * Called when there is a change in the structure of the 
     * tag used, when linked to a physical tag in the PLC or
     * some other related change
     */
    public void tagChange();    
}
