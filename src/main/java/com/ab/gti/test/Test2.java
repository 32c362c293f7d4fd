/*
 * Starts eight threads over the tags test1 to test4, two per tag with periods of 500 and 1000 ms,
 * and each loops forever reading its tag as an Integer, adding one and writing the result back.
 * The two threads on a tag share its value, so each one's increments show up in the other's reads.
 * All threads use the shared sleeping method, where an interrupt shuts the interface down and ends
 * the program.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagValueChangeListener;

public class Test2 implements TagValueChangeListener {
	
	private GenericTagInterface gti;

	public static void main(String[] args) {
		Test2 test = new Test2(args);
	}
	
	public Test2(String[] args){
		try {
			this.gti = GenericTagInterface.createInstance(args);
		} catch (Exception e) {
			// the GTI is needed below, so its failure ends the construction
			throw new RuntimeException("Creation of GTI failed: " + e.getMessage(), e);
		}
		(new TestThread("test1",500)).start();
		(new TestThread("test1",1000)).start();
		(new TestThread("test2",500)).start();
		(new TestThread("test2",1000)).start();
		(new TestThread("test3",500)).start();
		(new TestThread("test3",1000)).start();
		(new TestThread("test4",500)).start();
		(new TestThread("test4",1000)).start();
	}
	
	/**
	 * Uses the enclosing Test2's gti, so it can only be created from a Test2 instance.
	 */
	private class TestThread extends Thread{
		
		private String tagName;
		private int period;
		
		public TestThread(String tagName, int period){
			this.tagName = tagName;
			this.period = period;
		}
		
		public void run(){
			// The first read waits one second after the thread starts.
			sleeping(1000);
			Integer value = null;
			while(true){
				try{
					// A tag value that is not an Integer fails this cast inside the try and is
					// reported like any read error.
					value = (Integer)Test2.this.gti.read(this.tagName);
				}catch(Exception e){
					System.err.println(new StringBuilder("Error reading ").append(this.tagName).append(":").append(e.getMessage()).toString());
					e.printStackTrace();
					// nothing was read, so nothing is written back this cycle
					sleeping(this.period);
					continue;
				}
				// A 100 ms pause separates each read from its write.
				sleeping(100);
				// Example: reading 41 writes back 42.
				int newVal = value.intValue()+1;
				try{ Test2.this.gti.write(tagName, newVal);
				}catch(Exception e){
					System.err.println(new StringBuilder("Error writing ").append(this.tagName).append(":").append(e.getMessage()).toString());
					e.printStackTrace();
				}
				sleeping(this.period);
			}
		}
	}
	
	/**
	 * An interrupt of any thread calls gti.exit and then ends the whole JVM.
	 */
	private void sleeping(long time){
		try{
			Thread.sleep(time);
		}catch(InterruptedException e){
			gti.exit();
			System.exit(0);
		}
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
