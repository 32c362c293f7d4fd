/*
 * Callback that receives a tag's name with its value before and after a change.
 */
package com.ab.gti;

public interface TagValueChangeListener
{
	public void tagValueChanged(String tagName, Object oldValue, Object newValue);
}
