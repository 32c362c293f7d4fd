/*
 * Builds a GenericTagInterface from the command-line arguments, registers itself as the listener
 * for tag value changes, and runs as a thread named "GTI-test" that only prints a line and waits
 * two seconds. The read and write helpers pass straight to the interface, with a one-second pause
 * after each write. Each change reported to tagValueChanged is printed with both values turned to
 * text by convertObjectToString.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagValueChangeListener;

public class Test1 extends Thread implements TagValueChangeListener {
	
	private GenericTagInterface gti;

	public static void main(String[] args) {
		Test1 test = new Test1(args);
		test.start();
	}
	
	public Test1(String[] args){
		super("GTI-test");
		
		try {
			// A failed creation is rethrown unchecked with the cause attached, so no listener is
			// registered.
			this.gti = GenericTagInterface.createInstance(args);
		} catch (Exception e) {
			// the GTI is needed below, so its failure ends the construction
			throw new RuntimeException("Creation of GTI failed: " + e.getMessage(), e);
		}
		this.gti.registerChangeListener(this);
	}
	
	public void writeTag(String tag, Object value) throws Exception{
		this.gti.write(tag, value);
		this.sleeping(1000);
	}
	
	public void writeTags(String[] tags, Object[] values) throws Exception{
		// Arrays of different lengths cause no write at all and no error.
		if(tags.length!=values.length) return;
		for(int i=0;i<tags.length;i++){
			this.gti.write(tags[i], values[i]);
			this.sleeping(1000);
		}
	}
	
	public Object readTag(String tag) throws Exception{
		return this.gti.read(tag);
	}
	
	public Object[] readTags(String[] tags) throws Exception{
		// Results keep the order of the tag names, one slot per name.
		Object[] obarr = new Object[tags.length];
		for(int i=0;i<tags.length;i++){
			obarr[i] = this.gti.read(tags[i]);
		}
		return obarr;
	}

	public void run() {
		
		System.out.println("Running ...");
		
		this.sleeping(2000);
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
