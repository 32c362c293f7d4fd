/*
 * Nests one TagValueTest1 and an array of TagValueTest2 as a single TagValue with the text form
 * "((int, float, string), [(byte, [ints]), ...])". toString and equals call down into the parts,
 * and parseFromString cuts the text into the inner first part and the bracketed list, passing each
 * piece to that part type's parseFromString and building a new instance. clone copies only the
 * outer array, so the copy still shares the part objects.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.TagValue;
import com.ab.gti.XMLUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class TagValueTest3 implements TagValue {
	
	public static String[] ELEMENT_NAMES = {"element0","element1"};
	
	public TagValueTest1 element0;
	public TagValueTest2[] element1;
	
	public TagValueTest3(){
		// By default there are three TagValueTest2 parts, each with its own defaults.
		this.element0 = new TagValueTest1();
		this.element1 = new TagValueTest2[3];
		for(int i=0;i<this.element1.length;i++)this.element1[i] = new TagValueTest2();
	}
	
	public TagValueTest3(TagValueTest1 newElement0, TagValueTest2[] newElement1){
		this.element0 = newElement0;
		this.element1 = newElement1;
	}
		
	public boolean equals(Object value) {
		if(!(value instanceof TagValueTest3)) return false;
		boolean result = this.element0.equals(((TagValueTest3)value).element0);
		// The loop runs over this object's array, so the other array needs at least as many slots,
		// and && stops calling equals after the first mismatch.
		for(int i=0;i<this.element1.length;i++){
			result = result && this.element1[i].equals(((TagValueTest3)value).element1[i]);
		}
		return result;
	}

	/**
	 * With default parts this gives "((0, 3.14, test), [(0, [0, 0, 0]), (0, [0, 0, 0]), (0, [0, 0,
	 * 0])])", and ']' is written only after the last element.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer("(");
		result.append(this.element0.toString());
		result.append(", [");
		for(int i=0;i<this.element1.length;i++){
			result.append(this.element1[i].toString());
			if(i==this.element1.length-1)result.append(']');
			else result.append(", ");
		}
		result.append(')');
		return result.toString();
	}

	/**
	 * The first ')' after the opening '(' ends the TagValueTest1 part, so that part's string may
	 * not contain ')'; everything from that '(' through that ')' is parsed by TagValueTest1.
	 */
	public TagValueTest3 parseFromString(String valueInString) throws Exception {
		// string is expected to be in the format: ((element0), [element1])
		
		int from=0, to=0;
		TagValueTest1 element0;
		TagValueTest2[] element1;
		ArrayList<String> arr;
		
		String errorMessage = new StringBuilder("Error parsing value of ").append(this.getClass().getName()).append(", required format is: ((int, float, string), [int, (int, int, int)], [int, (int, int, int)], [int, (int, int, int)])").toString();
		
		from = valueInString.indexOf('(');
		if(from==-1) throw new GenericTagInterfaceException(errorMessage);
		from++;
		to = valueInString.indexOf(')',from);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		element0 = new TagValueTest1();
		element0 = element0.parseFromString(valueInString.substring(from, to+1));
		// Adding 2 skips the ')' and the ',' that follows it, and indexOf then finds the '[' after
		// any blanks.
		from = to + 2;
		from = valueInString.indexOf('[',from);
		if(from==-1) throw new GenericTagInterfaceException(errorMessage);
		// The search starts two characters before the end, so only a ']' among the last two
		// characters counts, and the text must end in "])" or "]".
		to = valueInString.indexOf(']',valueInString.length()-2);
		if(to==-1) throw new GenericTagInterfaceException(errorMessage);
		// Slots for which parseArray returns no string stay null.
		element1 = new TagValueTest2[3];
		arr = XMLUtil.parseArray(valueInString.substring(from, to+1), 3);
		for(int i=0;i<arr.size();i++){
			TagValueTest2 val = new TagValueTest2();
			// Each list item is parsed by a fresh default TagValueTest2, and its exceptions pass
			// through unchanged.
			element1[i] = val.parseFromString(arr.get(i));
		}		
		
		return new TagValueTest3(element0,element1);
	}

	public Object clone() {
		// Only the array is copied; element0 and each TagValueTest2 object are the same objects as
		// in the original.
		return new TagValueTest3(this.element0, this.element1.clone());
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
		if(elementName.equals(ELEMENT_NAMES[0])) this.element0 = (TagValueTest1)value;
		else if(elementName.equals(ELEMENT_NAMES[1])){
			// Each slot of the existing array is replaced by the source's object, which must be a
			// TagValueTest2.
			for(int i=0;i<Array.getLength(value);i++){
				this.element1[i] = (TagValueTest2)Array.get(value, i);
			}
		}
	}
	
}
