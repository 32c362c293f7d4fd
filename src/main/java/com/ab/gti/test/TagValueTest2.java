/*
 * Holds a byte and an int array as a TagValue whose text form is "(byte, [int, int, int])".
 * toString writes that form, and parseFromString reads the byte itself and hands the bracketed
 * list, brackets included, to XMLUtil.parseArray with an expected count of 3, filling a fresh
 * three-slot array. equals compares the byte and the first three array slots, and clone copies the
 * array so the copy shares no slots.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagValue;
import com.ab.gti.XMLUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TagValueTest2 implements TagValue {
	
	/**
	 * Index 0 names the byte and index 1 the int array.
	 */
	public static String[] ELEMENT_NAMES = {"element0","element1"};
	
	public byte element0;
	public int[] element1;

	public TagValueTest2(){
		this.element0 = 0;
		// Three slots, the length that equals reads and parseFromString fills.
		this.element1 = new int[3];
	}
	
	public TagValueTest2(byte newElement0, int[] newElement1){
		this.element0 = newElement0;
		this.element1 = newElement1;
	}
	
	/**
	 * Only indexes 0 to 2 are compared, so both arrays need at least three slots and any further
	 * slots are ignored.
	 */
	public boolean equals(Object value) {
		if(!(value instanceof TagValueTest2)) return false;
		TagValueTest2 val = (TagValueTest2)value;
		if(this.element0 == val.element0 && 
		   this.element1[0] == val.element1[0] &&
		   this.element1[1] == val.element1[1] &&
		   this.element1[2] == val.element1[2]) return true;		
		return false;
	}

	public String toString() {
		// Example: byte 5 with {1, 2, 3} gives "(5, [1, 2, 3])", since ", " follows every element
		// except the last.
		StringBuffer result = new StringBuffer(new StringBuilder("(").append(this.element0).append(", [").toString());
		for(int i=0;i<this.element1.length;i++){
			result.append(this.element1[i]);
			if(i<(this.element1.length-1)) result.append(", ");
		}
		result.append("])");
		return result.toString();
	}

	/**
	 * Worked example "(5, [1, 2, 3])": '(' is at 0 so from is 1, the first ',' is at 2 and "5"
	 * gives the byte; '[' is searched from 3 and found at 4, ']' is searched from 5 and found at
	 * 12, so "[1, 2, 3]" goes to parseArray. Byte.parseByte accepts only -128 to 127 and anything
	 * else is rethrown with the format message.
	 */
	public TagValueTest2 parseFromString(String valueInString) throws Exception {
		// string is expected to be in the format: (element0, element1)
		
		int from=0, to=0;
		byte element0 = 0;
		int[] element1;
		ArrayList<String> arr;
		
		String errorMessage = new StringBuilder("Error parsing value of ").append(this.getClass().getName()).append(", required format is: (byteValue, [intValue0, intValue1, intValue2])").toString();
		
		from = valueInString.indexOf('(');
		if(from==-1) throw new GenericTagInterfaceException(errorMessage);
		from++;
		
		to = valueInString.indexOf(',',from);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		try{element0 = Byte.parseByte(valueInString.substring(from, to));}catch(Exception e){throw new GenericTagInterfaceException(errorMessage);}
		element1 = new int[3]; 
		from = valueInString.indexOf('[',to+1);
		if(from==-1) throw new GenericTagInterfaceException(errorMessage);
		to = valueInString.indexOf(']',from+1);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		arr = XMLUtil.parseArray(valueInString.substring(from, to+1), 3);
		// Each returned string is written into the three-slot array in order, and an
		// Integer.parseInt failure here is not wrapped, so it leaves as a NumberFormatException.
		for(int i=0;i<arr.size();i++){
			element1[i] = Integer.parseInt(arr.get(i));
		}
				
		return new TagValueTest2(element0,element1);
	}

	public Object clone() {
		// The array is cloned, so changing the copy's slots leaves this value untouched.
		return new TagValueTest2(this.element0, this.element1.clone());
	}

	public String[] getElementNames() {
		return ELEMENT_NAMES;
	}

	public Object getValue(String elementName) {
		if(elementName.equals(ELEMENT_NAMES[0])) return this.element0;
		else if(elementName.equals(ELEMENT_NAMES[1])) return this.element1;
		else return null;
	}

	public void putValue(String elementName, Object value) {
		if(elementName.equals(ELEMENT_NAMES[0])) this.element0 = (Byte)value;
		else if(elementName.equals(ELEMENT_NAMES[1])){
			for(int i=0;i<Array.getLength(value);i++){
				this.element1[i] = (Integer)Array.get(value, i);
			}
		}
	}
}
