/*
 * Holds a value made of an int, a float and a string behind the TagValue interface, so generic
 * code can reach each part by name through getElementNames, getValue and putValue. toString writes
 * the value as "(int, float, string)" and parseFromString reads text of that shape into a new
 * instance, leaving the receiver unchanged. equals compares all three parts and clone builds a
 * separate instance with its own string object.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagValue;

public class TagValueTest1 implements TagValue {
	
	/**
	 * The position of each name is the index that getValue and putValue test: 0 is the int, 1 the
	 * float and 2 the string.
	 */
	public static String[] ELEMENT_NAMES = {"element0","element1","element2"};
	
	/**
	 * Copied into the fields by the no-argument constructor.
	 */
	public static int DEFAULT_VALUE0 = 0;
	public static float DEFAULT_VALUE1 = 3.14f;
	public static String DEFAULT_VALUE2 = "test";
	
	public int element0;
	public float element1;
	public String element2;
	
	public TagValueTest1(){
		this.element0 = DEFAULT_VALUE0;
		this.element1 = DEFAULT_VALUE1;
		this.element2 = DEFAULT_VALUE2;
	}
	
	public TagValueTest1(int newElement0, float newElement1, String newElement2){
		this.element0 = newElement0;
		this.element1 = newElement1;
		this.element2 = newElement2;
	}

	/**
	 * Equal only to another TagValueTest1 whose int and float match by == and whose string matches
	 * by equals, so this object's element2 must not be null.
	 */
	public boolean equals(Object value) {
		if(!(value instanceof TagValueTest1)) return false;
		if(this.element0 == ((TagValueTest1)value).element0 && 
		   this.element1 == ((TagValueTest1)value).element1 &&
		   this.element2.equals(((TagValueTest1)value).element2)) return true;		
		return false;
	}

	public String toString() {
		return new StringBuilder("(").append(this.element0).append(", ").append(this.element1).append(", ").append(this.element2).append(")").toString(); 
	}

	/**
	 * Worked example "(7, 2.5, abc)": '(' is at 0 so from is 1, the first ',' is at 2 and "7"
	 * gives 7; from becomes 3, the next ',' is at 7 and " 2.5" gives 2.5 because Float.parseFloat
	 * ignores surrounding blanks; from becomes 8, ')' is at 12 and " abc" loses its leading blank
	 * to give "abc". Integer.parseInt accepts no blanks, so the int must follow '(' directly.
	 */
	public TagValueTest1 parseFromString(String valueInString) throws Exception {
		// string is expected to be in the format: (element0, element1, element2)
		
		int attrib1=0, from=0, to=0;
		float attrib2=0.0f;
		String attrib3;
		
		String errorMessage = new StringBuilder("Error parsing value of ").append(this.getClass().getName()).append(", required format is: (intValue, doubleValue, stringValue)").toString();
		
		from = valueInString.indexOf('(');
		if(from==-1) throw new GenericTagInterfaceException(errorMessage);
		from++;	
		to = valueInString.indexOf(',',from);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		// Any failure to parse is rethrown as a GenericTagInterfaceException carrying the format
		// message, and the original exception is not attached.
		try{attrib1 = Integer.parseInt(valueInString.substring(from, to));}catch(Exception e){throw new GenericTagInterfaceException(errorMessage);}
		from = to + 1;
		to = valueInString.indexOf(',',from);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		try{attrib2 = Float.parseFloat(valueInString.substring(from, to));}catch(Exception e){throw new GenericTagInterfaceException(errorMessage);}
		from = to + 1;		
		to = valueInString.indexOf(')',from);
		// from equal to to means nothing lies between the last ',' and ')', as in "(1, 2.0,)", and
		// such an empty string part is rejected.
		if(to==-1 || from==to) throw new GenericTagInterfaceException(errorMessage);
		attrib3 = valueInString.substring(from, to);
		// Only one leading blank is removed, and only when at least one character follows it, so a
		// lone " " is kept.
		if(attrib3.length()>1 && attrib3.charAt(0) == ' ') attrib3 = attrib3.substring(1);
		
		return new TagValueTest1(attrib1,attrib2,attrib3);
	}

	public Object clone() {
		// new String gives the copy its own string object, and the int and float are copied by
		// value.
		return new TagValueTest1(this.element0, this.element1, new String(this.element2));
	}

	public String[] getElementNames() {
		return ELEMENT_NAMES;
	}

	public Object getValue(String elementName) {
		// The int and float come back boxed as Integer and Float, and a name outside ELEMENT_NAMES
		// gives null.
		if(elementName.equals(ELEMENT_NAMES[0])) return this.element0;
		else if(elementName.equals(ELEMENT_NAMES[1])) return this.element1;
		else if(elementName.equals(ELEMENT_NAMES[2])) return this.element2;
		else return null;
	}

	public void putValue(String elementName, Object value) {
		// The value must be an Integer, Float or String to match the named part, or the cast
		// throws; a null Integer or Float throws when unboxed, and an unknown name changes
		// nothing.
		if(elementName.equals(ELEMENT_NAMES[0])) this.element0 = (Integer)value;
		else if(elementName.equals(ELEMENT_NAMES[1])) this.element1 = (Float)value;
		else if(elementName.equals(ELEMENT_NAMES[2])) this.element2 = (String)value;
	}
}
