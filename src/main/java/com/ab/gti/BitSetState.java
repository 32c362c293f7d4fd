package com.ab.gti;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Identifies and describes a single state of a {@link BitSet}.
 */
public class BitSetState
{
    private String name;
    private long delay;
    private Vector elements;

    public static String XML_TAGNAME = "state";

/**
 * Create BitSetState with given name and BitSetStateElements.
 * @param name
 * @param elements List of BitSetStateElement.
 * @see BitSet
 * @see BitSetStateElement
 */
    public BitSetState(String name, long delay, Vector elements)
    {
        this.name = name;
        this.delay = delay;
        // The Vector is kept as given, not copied, so later changes by the caller show up in this
        // state.
        this.elements = elements;
    }


/**
 * Get name of BitSetState.
 * @return Name of BitSetState.
 */
    public String getName()
    {
        return name;
    }

/**
 * Get delay of BitSetState.
 * @return Delay of BitSetState.
 */
    public long getDelay()
    {
        return delay;
    }

    public BitSetStateElement getElement(int index)
    {
        return (BitSetStateElement)(elements.get(index));
    }

    public int getElementsSize()
    {
        return elements.size();
    }

/**
 * Create BitSetState from XML element. Delay default to 0.
 * @see #toXML()
 */
    public static BitSetState fromXML(Element el)
        throws GenericTagInterfaceException
    {
        String name = el.getAttribute("name");

        // getAttribute returns an empty string for a missing attribute, so this rejects both a
        // missing and an empty name.
        if (name.equals(""))
        {
            throw new GenericTagInterfaceException("Parsing 'name' attribute failed in:\n" + el.toString());
        }

        long delay = 0;

        // A missing or non-numeric delay falls back to 0 instead of failing the parse, since
        // parseLong throws on "" as well.
        try
        {
            delay = Long.parseLong(el.getAttribute("delay"));
        }
        catch (NumberFormatException nfe)
        {
        }

        NodeList nl = el.getElementsByTagName(BitSetStateElement.XML_TAGNAME);

        // At least one bit element is required. Like the states, they are collected from all
        // descendants, not only direct children.
        if ((nl == null) || (nl.getLength() == 0))
        {
            throw new GenericTagInterfaceException("Parsing list of <" +
                BitSetStateElement.XML_TAGNAME + " ... /> elements failed." +
                el.toString());
        }

        Vector elements = new Vector(nl.getLength());

        for (int i = 0; i < nl.getLength(); i++)
        {
            elements.add(BitSetStateElement.fromXML((Element)nl.item(i)));
        }

        BitSetState result = new BitSetState(name, delay, elements);
        return result;
    }


/**
 * Create XML representation of BitSetState.
 */
    public StringBuilder toXML()
    {
        StringBuilder xml = new StringBuilder("<");
        xml.append(XML_TAGNAME);
        xml.append(" name=\"");
        xml.append(XMLUtil.escape(name));
        xml.append("\" delay=\"");
        xml.append(delay);
        xml.append("\">\n");

        Iterator it = elements.iterator();

        while (it.hasNext())
        {
            xml.append(((BitSetStateElement)it.next()).toXML());
            xml.append('\n');
        }

        xml.append("</" + XML_TAGNAME + ">");
        return xml;
    }


/**
 * Match this BitSetState agains a value. The value matches, if all elements of this
 * BitSetState match the value.
 * 
 * @param value Value to match.
 * @return Does value match the BitSetState?
 * @see BitSetStateElement#match(Object)
 */
    public boolean match(Object value)
        throws UnsupportedOperationException
    {
        // Starts true, so a state built directly with an empty Vector matches any value.
        boolean result = true;

        Iterator it = elements.iterator();

        while (it.hasNext())
        {
            BitSetStateElement el = (BitSetStateElement)it.next();
            // Stops at the first bit that differs, and later bits are not read.
            if ((el.match(value) == false))
            {
                result = false;
                break;
            }
        }
        return result;
    }

}
