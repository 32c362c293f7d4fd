/*
 * Runs as a single thread that reads the tag "test1" as a TagValueTest1 and changes its int, float
 * and string one after another, writing it back as an object, then as its text form, then as an
 * object again. It then reads "test2" as an array of TagValueTest1, changes every element, writes
 * the whole array, and finally writes one new value with writeAt at index 1. A one-second pause
 * follows each write, and any exception ends the sequence with only its message printed. Changes
 * reported to the registered listener are printed with old and new values.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagValueChangeListener;

import java.lang.reflect.Array;

public class Test4 extends Thread implements TagValueChangeListener {
	
	private GenericTagInterface gti;

	public static void main(String[] args) {
		new Test4(args).start();
	}
	
	public Test4(String[] args){
		
		try {
			this.gti = GenericTagInterface.createInstance(args);
			// Registering inside the try means a failure here is also rethrown as a creation
			// failure.
			this.gti.registerChangeListener(this);
		} catch (Exception e) {
			// run needs the GTI, so its failure ends the construction
			throw new RuntimeException("Creation of GTI failed: " + e.getMessage(), e);
		}
	}
	
	public void run(){
		
		System.out.println("Running ...");
		
		try{
			TagValueTest1 o = (TagValueTest1)this.gti.read("test1");
			System.out.println(new StringBuilder("Reading test1: ").append(o.toString()).toString());
			// The object returned by read is changed in place and then written.
			o.element0 = o.element0 + 1;
			this.gti.write("test1", o);
			this.sleeping(1000);
			o = (TagValueTest1)this.gti.read("test1");
			o.element1 = o.element1 + 1;
			// The text written is the toString form, which TagValueTest1.parseFromString reads.
			this.gti.write("test1", o.toString());
			this.sleeping(1000);
			o = (TagValueTest1)this.gti.read("test1");
			// Example: "test" becomes "test_added".
			o.element2 = o.element2 + "_added";
			this.gti.write("test1", o);
			this.sleeping(1000);
			
			Object o2 = this.gti.read("test2");
			System.out.println(new StringBuilder("Reading test2: ").append(GenericTagInterface.convertObjectToString(o2)).toString());
			// Array.getLength and Array.get work on any array type, and each element must be a
			// TagValueTest1; element i gets "_added" plus i, such as "test_added0".
			for(int i=0;i<Array.getLength(o2);i++){
				TagValueTest1 element = (TagValueTest1)Array.get(o2, i);
				element.element0 = element.element0 + 1;
				element.element1 = element.element1 + 1;
				element.element2 = element.element2 + "_added" + i;
			}
			this.gti.write("test2", o2);
			this.sleeping(1000);
			TagValueTest1 newVal = new TagValueTest1(-5,3.14f,"temp");
			// Passes index 1 with a single TagValueTest1 instead of a whole array.
			this.gti.writeAt("test2", newVal, 1);
			this.sleeping(2000);
			
		}catch(Exception e){
			// Only the message is printed, and the remaining steps are skipped.
			System.err.println(e.getMessage());
		}			
		
	}
	
	/**
	 * An interrupt is swallowed, so the pause just ends early.
	 */
	private void sleeping(long time){
		try{
			sleep(time);
		}catch(InterruptedException e){}
	}
	
	/*
	/* Implementation of interface TagValueChangeListener
	-*/
	public void tagValueChanged(String tagName, Object oldValue, Object newValue){
		System.out.println(new StringBuilder("Tag ").append(tagName).append(" value changed from ").
				append(GenericTagInterface.convertObjectToString(oldValue)).
				append(" to ").
				append(GenericTagInterface.convertObjectToString(newValue)).toString());
	}

}
