/*
 * Checked exception for failed tag XML parsing, built from either a message or a wrapped cause.
 */
package com.ab.gti;

public class GenericTagInterfaceException
        extends Exception
{
    public boolean handeled;

    public GenericTagInterfaceException(String msg)
    {
        super(msg);
    }

    public GenericTagInterfaceException(Throwable cause)
    {
        super(cause);
    }
}
