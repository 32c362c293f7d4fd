/*
 * Test harness thread that builds a GenericTagInterface from the command-line arguments, registers
 * itself as its change listener so each reported change is printed, and wraps single and batch
 * reads and writes. Writes pause 10 ms after each tag, while run only prints a message and sleeps
 * 200 ms.
 */
package com.ab.gti;

public class Wrapper extends Thread implements TagValueChangeListener {

/*
 * used to test the GenericTagInterface class
 */
	
	/** reference to the GenericTagInterface instance */
	private GenericTagInterface gti;
	
	public static void main(String[] args)
	 {
		Wrapper wrapper = new Wrapper(args);
		wrapper.start();
	}
	
	public Wrapper(String[] args)
	{
		super("GTI-test");
		try
		{
			gti = GenericTagInterface.createInstance(args);
		}
		catch (Exception e)
		{
			// the GTI is needed below, so its failure ends the construction
			throw new RuntimeException("Creation of GTI failed: " + e.getMessage(), e);
		}
		
		/* register change listener */
		gti.registerChangeListener(this);
	}
	
	public void writeTag(String tag, Object newValue) throws Exception
    {
        gti.write(tag, newValue);
        sleeping(10);
    }
    
    public void writeTags(String[] tags, Object[] newValues) throws Exception
    {
        // Mismatched array lengths silently write nothing, and no exception is raised.
        if (tags.length != newValues.length) return;
        
        for (int i = 0; i < tags.length; i++)
        {
            gti.write(tags[i], newValues[i]);
            sleeping(10);
        }
    }
    
    public Object readTag(String tag) throws Exception
    {
        return gti.read(tag);
    }
    
    public Object[] readTags(String[] tags) throws Exception
    {
    	Object[] obarr = new Object[tags.length];
        // Reads stop at the first failing tag, whose exception propagates with no partial result.
        for (int i = 0; i < tags.length; i++)
        	obarr[i] = gti.read(tags[i]);
        return obarr;
    }


	@Override
	public void run()
	{
		System.out.println("Running ...");
		sleeping(200);
	}
	
	/**
	 * Interruptions are swallowed, so a pause may end early without the caller knowing.
	 */
	private void sleeping(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{}
	}

	@Override
	public void tagValueChanged(String tagName, Object oldValue, Object newValue)
	{
		/* print all changes */
		System.out.println("Tag " + tagName + " value changed from " +
				GenericTagInterface.convertObjectToString(oldValue) + " to " +
				GenericTagInterface.convertObjectToString(newValue));
	}

}
