package com.ab.gti;

import java.util.Comparator;

/**
 * Allows comparison of tags based on the tag name (case sensitive).
 */
public class TagNameComparator implements Comparator<TagDescriptor>
{
	/**
	 * compare tags by name (case sensitive)
	 * @param t1 input tag
	 * @param t2 input tag
	 * @return a negative integer, zero, or a positive integer as
     * the first argument is less than, equal to, or greater than
     * the second
	 */
	@Override
	public int compare(TagDescriptor t1, TagDescriptor t2)
	{
		// String.compareTo orders by char value, so "Z" sorts before "a".
		return t1.getName().compareTo(t2.getName());
	}
}
