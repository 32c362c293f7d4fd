package com.ab.gti;

import org.w3c.dom.Element;

/**
 * Specifies a single bit in a string of bits ({@link BitSetState}).
 * <p>
 * The position of the bit is coded by an integer attribute.
 */
public class BitSetStateElement
{
    private int position;
    private boolean value;

    public static String XML_TAGNAME = "bit";

/**
 * Create BitSetStateElement.
 * @param position Position in the BitSet.
 * @param value Value the bit has in the specified position to match the BitSetState.
 */
    public BitSetStateElement(int position, int value)
    {
        this.position = position;
        // Any nonzero value means a set bit. For example, 2 or -1 become true and are written back
        // as "1" by toXML.
        this.value = (value != 0);
    }


/**
 * Get position of BitSetStateElement.
 * @return Position of BitSetStateElement.
 */
    public int getPosition()
    {
        return position;
    }

/**
 * Get value of BitSetStateElement.
 * @return Value of BitSetStateElement.
 */
    public boolean getValue()
    {
        return value;
    }

/**
 * Create BitSetStateElement from XML element.
 * @see #toXML()
 * @throws GenericTagInterfaceException
 */
    public static BitSetStateElement fromXML(Element el)
        throws GenericTagInterfaceException
    {
        int position = -1;
        int value = 0;

        try
        {
            // A missing attribute reaches parseInt as "" and fails, so neither default above
            // survives a successful parse. No range check is made, and a negative position is
            // accepted.
            position = Integer.parseInt(el.getAttribute("position"));
        }
        catch (NumberFormatException nfe)
        {
            throw new GenericTagInterfaceException("Parsing 'position' attribute failed in:\n" + el.toString());
        }

        try
        {
            value = Integer.parseInt(el.getAttribute("value"));
        }
        catch (NumberFormatException nfe)
        {
            throw new GenericTagInterfaceException("Parsing 'value' attribute failed in:\n" + el.toString());
        }

        return new BitSetStateElement(position, value);
    }


/**
 * Create XML representation of BitSetStateElement.
 */
    public StringBuilder toXML()
    {
        StringBuilder xml = new StringBuilder("<" + XML_TAGNAME + " position=\"");
        xml.append(position);
        xml.append("\" value=\"");

        if (value)
        {
            xml.append("1");
        }
        else
        {
            xml.append("0");
        }

        xml.append("\"/>");
        return xml;
    }

    public boolean match(Object val)
        throws UnsupportedOperationException
    {
        // The element matches when the bit at position equals the expected value, whether that
        // value is set or clear.
        boolean bitVal = Tag.getBit(val, position);

        if (bitVal == value)
        {
            return true;
        }

        return false;
    }

}
