package com.ab.gti;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * List of {@link BitSetState}. Implements XML read an write ability.
 * @see #fromXML(Element)
 * @see #toXML()
 *
 */
public class BitSet extends LinkedList
{
/**
 * Constant to express unknown BitSet-state.
 */
    public static String UNKNOWN = "unknown";
    public static String XML_TAGNAME = "bitSet";
/**
 * Create BitSet from XML element.
 * @throws GenericTagInterfaceException
 * @see BitSet.toXML()
 * @see BitSetState#fromXML(Element)
 */
    public static BitSet fromXML(Element el)
         throws GenericTagInterfaceException
     {
         // getElementsByTagName returns every descendant state element in document order, not only
         // the direct children.
         NodeList nl = el.getElementsByTagName(BitSetState.XML_TAGNAME);

         // An empty result is rejected, so a BitSet parsed from XML always holds at least one
         // state.
         if ((nl == null) || (nl.getLength() == 0))
         {
             throw new GenericTagInterfaceException("No <" + BitSetState.XML_TAGNAME +
                 " ... /> elements found in:\n" + el.toString());
         }

         BitSet newList = new BitSet();

         for (int i = 0; i < nl.getLength(); i++)
         {
             // Appending keeps document order, which decides the winner in matchState.
             newList.addLast(BitSetState.fromXML((Element)nl.item(i)));
         }

         return newList;
    }

/**
 * Create XML representation of BitSet.
 */
    public StringBuilder toXML()
    {
        StringBuilder xml = new StringBuilder("<" + XML_TAGNAME + ">\n");
        ListIterator it = this.listIterator();

        while (it.hasNext())
        {
            xml.append(((BitSetState)it.next()).toXML());
            xml.append('\n');
        }

        xml.append("</" + XML_TAGNAME + ">");
        return xml;
    }


/**
 * Find a given BitSet-state by its name.
 *
 * @param name Name of searched state.
 * @return Found BitSetState or null, iff state was not found.
 */
    public BitSetState getState(String name)
    {
        BitSetState result = null;
        ListIterator it = this.listIterator();

        while (it.hasNext())
        {
            BitSetState bss = (BitSetState)it.next();
            // A null name never matches, since the stored name is the receiver of equals.
            if (bss.getName().equals(name))
            {
                result = bss;
                break;
            }
        }
        return result;
    }


/**
 * Match a value to the BitSet-states. Returns the name of the first matched state.
 * @return Name of matched state. If no state matched, return UNKNOWN.
 * @throws UnsupportedOperationException
 */
    public String matchState(Object value)
        throws UnsupportedOperationException
    {
        // States are tried in list order and the first match wins, even if later states would also
        // match. An empty list yields UNKNOWN.
        String result = UNKNOWN;

        ListIterator it = this.listIterator();

        while (it.hasNext())
        {
            BitSetState state = (BitSetState)it.next();
            boolean match = state.match(value);

            if (match == true)
            {
                result = state.getName();
                break;
            }
        }

        return result;
    }

}
