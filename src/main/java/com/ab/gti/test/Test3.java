/*
 * Starts 99 threads with periods of 0 to 98 ms, each walking every tag descriptor the interface
 * lists and, for each tag, reading it as an Integer, adding one and writing it back, forever. A
 * tag whose value is not an Integer is reported as a read error and skipped on that pass.
 * tagValueChanged does nothing, and an interrupted pause shuts the interface down and ends the
 * program.
 */
package com.ab.gti.test;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagList;
import com.ab.gti.TagValueChangeListener;

import java.util.Iterator;

public class Test3 implements TagValueChangeListener {
	
	private GenericTagInterface gti;

	public static void main(String[] args) {
		new Test3(args);
	}
	
	public Test3(String[] args){
		try {
			this.gti = GenericTagInterface.createInstance(args);
		} catch (Exception e) {
			// the GTI is needed below, so its failure ends the construction
			throw new RuntimeException("Creation of GTI failed: " + e.getMessage(), e);
		}
		// The loop index is the period, so thread 0 pauses for 0 ms and thread 98 for 98 ms.
		for(int i=0;i<99;i++)
		(new TestThread(i)).start();
	}
	
	public void exit(){
		System.exit(0);
	}
	
	private class TestThread extends Thread{
		
		private TagList tagList;
		private int period;
		
		public TestThread(int period){
			// The tag list is fetched when the thread is constructed, on the constructing thread,
			// and then kept for every pass.
			this.tagList = gti.getTagDescriptors();
			this.period = period;
		}
		
		public void run(){
			
			sleeping(1000);
			Integer value = null;
			while(true){
				
				// A new iterator each pass walks the same list from the start again.
				Iterator it = tagList.iterator();
				while(it.hasNext()){
				
					TagDescriptor tagDesc = (TagDescriptor)it.next();
					try{
						value = (Integer)Test3.this.gti.read(tagDesc.getName());
					}catch(Exception e){
						System.err.println(new StringBuilder("Error reading ").append(tagDesc.getName()).append(":").append(e.getMessage()).toString());
						e.printStackTrace();
						// nothing was read, so this tag is not written back this time
						sleeping(this.period);
						continue;
					}
					// The period is waited before and after each write, so a successful tag takes
					// about twice the period, for example 100 ms at period 50.
					sleeping(this.period);
					int newVal = value.intValue()+1;
					try{ Test3.this.gti.write(tagDesc.getName(), newVal);
					}catch(Exception e){
						System.err.println(new StringBuilder("Error writing ").append(tagDesc.getName()).append(":").append(e.getMessage()).toString());
						e.printStackTrace();
					}
					sleeping(this.period);
				}
			}
		}
	}
	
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
	}

}
