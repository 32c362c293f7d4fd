package com.ab.gti;

/**
 * Contract for custom tag data types. convertDataType accepts a class only if it declares this
 * interface directly. getElementNames lists the names used with putValue and getValue.
 */
public interface TagValue
{
	/**
	 * Convert the tag value to string.
	 * @return string representation of the value
	 */
	@Override
	public String toString();
	
	/**
	 * @param other = other object to be compared to this one 
	 * @return true if and only if this object is equal to the input object
	 */
	@Override
	public boolean equals(Object other);
	
	/**
	 * Parse the given value string. The string should have the same
	 * format as if it was generated with toString() method.
	 * @param valueStr
	 * @return the raw object that contains the parsed value
	 * @throws Exception 
	 */
	public Object parseFromString(String valueStr) throws Exception;
	
	/**
	 * @return a clone of this tag value 
	 */
	public Object clone();


	/**
	 * Get the name of the individual components of this TagValue
	 */
	public String[] getElementNames();


	/**
	 * Puts the value of the external objects inside the TagValue.
	 * @param elementName
	 * @param object
	 */
	public void putValue(String elementName, Object object);


	/**
	 * Get the value of a single element
	 * @param elementName
	 * @return the object that contains the single element
	 */
	public Object getValue(String elementName);
}
