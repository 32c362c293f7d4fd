package com.ab.gti;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Default implementation of {@link TagValue}.
 *
 */
public class DefaultTagValueImpl implements TagValue
{
    public static String XML_TAGNAME = "tagValue";
    public static String XML_TAGNAME_ARRAY = "tagValueArray";
    public static String XML_ELEMENT_TAGNAME = "value";
    
    private HashMap<String, Object> elements;
    
    public DefaultTagValueImpl()
    {
        elements = new HashMap<String, Object>();
    }
    
    public DefaultTagValueImpl(HashMap<String, Object> elements)
    {
        // The map is stored as given, not copied, so the caller and this instance share it.
        this.elements = elements;
    }
    
    /**
     * Return all element names of this TagValue instance.
     * 
     * @return Array of all element names of this TagValue instance.
     */
    @Override
    public String[] getElementNames()
    {
        Set<String> keys = elements.keySet();
        // HashMap order is unspecified, so the order of names may differ between equal instances.
        // The output of toXML and toStringSimple follows that order.
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Get value of the element specified with <code>elementName</code>.
     * 
     * @param elementName Name of the element.
     * @return The value of the element specified by <code>elementName</code>.
     */
    @Override
    public Object getValue(String elementName)
    {
        return elements.get(elementName);
    }

    /**
     * Put a value to the element specified by <code>elementName</code>. If the
     * element doesn't exist, it is implicitly added.
     * 
     * @param elementName Element name
     * @param value The value to put.
     */
    @Override
    public void putValue(String elementName, Object value)
    {
        elements.put(elementName, value);
    }

    /**
     * Implement clone by cloning the values of all elements.
     * 
     * @return Copy of this instance.
     * @see Tag#cloneValue(Object)
     */
    @Override
    public Object clone()
    {
        DefaultTagValueImpl newObject = new DefaultTagValueImpl();
        for (String key : elements.keySet())
        {
            // Each value goes through Tag.cloneValue into a new map, so the copy shares no map
            // with this instance.
            newObject.putValue(key, Tag.cloneValue(elements.get(key)));
        }
        return newObject;
    }


/**
 * Compare equality of this and another object. Test recursivly for equality of this' 
 * element values. All basic values of this' elements have to equal the ones of the
 * other's elements. Undefined behaviour for any other value.
 * 
 * Objects with differently named elements are not equal.
 */
    @Override
    public boolean equals(Object value)
    {
        boolean result = true;

        if (!(value instanceof DefaultTagValueImpl))
        {
            return false;
        }

        // Both must hold the same element names; then this instance's keys are walked.
        if (!elements.keySet().equals(((DefaultTagValueImpl)value).elements.keySet()))
        {
            return false;
        }

        for (String key : elements.keySet())
        {
            Object innerVal1 = elements.get(key);
            Object innerVal2 = ((DefaultTagValueImpl)value).getValue(key);

            int arraySize = GenericTagInterface.getArraySize(innerVal1);

            // A size above zero is handled as an array below. Any other value is compared as a
            // single value.
            if (arraySize != GenericTagInterface.getArraySize(innerVal2))
            {
                return false;
            }

            if (GenericTagInterface.isInstanceOfTagValue(innerVal1))
            {
                if (arraySize > 0)
                {
// DefaultTagValue-array?
                    for (int j = 0; j < arraySize; j++)
                    {
                        result = result && ((DefaultTagValueImpl)Array.get(innerVal1, j)).equals(Array.get(innerVal2, j));

                        // Returns at the first differing array item.
                        if (result == false)
                        {
                            return result;
                        }
                    }
                }
                else
                {
                    // There is no early return here. The result stays false for the remaining keys
                    // because it is combined with &&.
                    result = result && ((DefaultTagValueImpl)innerVal1).equals(innerVal2);
                }
            }
            else
            {
// java.lang.Object array?
                if (arraySize > 0)
                {
                    for (int j = 0; j < arraySize; j++)
                    {
                        // Items are compared with equals of the item from this instance.
                        result = result && (Array.get(innerVal1, j).equals(Array.get(innerVal2, j)));

                        if (result == false)
                        {
                            return result;
                        }
                    }
                }
                else
                {
                    result = result && innerVal1.equals(innerVal2);

                    if (result == false)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Equal instances hold the same element names, so the names give the hash.
     */
    @Override
    public int hashCode()
    {
        return elements.keySet().hashCode();
    }


/**
 * Create String with "(a1, a2, a3, ...)" out of the element values.
 * Arrays are in square brackets around a comma-separated list.
 * 
 * @return String representation of this object without tags or type-strings.
 */
    public String toStringSimple()
    {
        StringBuffer result = new StringBuffer("(");

        // Example: elements a=1 and b=[2, 3] give "(1, [2, 3])", with the order taken from the
        // map.
        for (String key : elements.keySet())
        {
        	result.append(elementValueToStringSimple(elements.get(key)));
            result.append(", ");
        }

        if (!elements.isEmpty())
        {
            // Drops the trailing ", " after the last value. With no elements the result is "()".
            result.delete(result.length() - 2, result.length());
        }
        result.append(')');

        return result.toString();
    }

    private StringBuffer elementValueToStringSimple(Object value)
    {
        StringBuffer sb = new StringBuffer();

        if (value.getClass().isArray())
        {
            sb.append('[');
            for (int j = 0; j < Array.getLength(value); j++)
            {
                Object innerValue = Array.get(value, j);

                if (innerValue.getClass().isArray())
                {
                	sb.append(elementValueToStringSimple(innerValue));
                }
                else
                {
                	sb.append(singleValueToStringSimple(innerValue));
                }

                // A separator goes between items, and the closing bracket goes after the last one.
                if (j < Array.getLength(value) - 1)
                {
                	sb.append(", ");
                }
                else
                {
                	sb.append(']');
                }
            }
            // an empty array gets its closing bracket here, as the loop never runs
            if (Array.getLength(value) == 0)
            {
            	sb.append(']');
            }
        }
        else
        {
        	sb.append(singleValueToStringSimple(value));
        }

        return sb;
    }

    private StringBuffer singleValueToStringSimple(Object value)
    {
        StringBuffer sb = new StringBuffer();

        if (value instanceof DefaultTagValueImpl)
        {
        	sb.append(((DefaultTagValueImpl)value).toStringSimple());
        }
        else
        {
        	sb.append(value.toString());
        }
        return sb;
    }

    @Override
    public String toString()
    {
        return toXML(this);
    }

    /**
     * Static so any TagValue implementation can be written. Names come in the order returned by
     * getElementNames.
     */
    public static String toXML(TagValue value)
    {
    	StringBuffer result = new StringBuffer("<");
        result.append(XML_TAGNAME);
        result.append(">\n");

        String[] elementNames = value.getElementNames();
        for (String name : elementNames)
        {
            result.append(elementValueToXML(name, value.getValue(name)));
            result.append('\n');
        }

        result.append("</");
        result.append(XML_TAGNAME);
        result.append(">");

        return result.toString();
    }

    /**
     * Writes one value element. For example, element x holding 5 becomes <value element="x"
     * dataType="...">5</value>. Array items become nested <value> elements without attributes.
     * Names and texts are escaped, so "a<b" is written as a&lt;b and parses back as "a<b".
     */
    private static StringBuffer elementValueToXML(String elementName, Object value)
    {
    	StringBuffer sb = new StringBuffer("<");
        sb.append(XML_ELEMENT_TAGNAME);
        sb.append(" element=\"");
        sb.append(XMLUtil.escape(elementName));
        sb.append("\" dataType=\"");
        sb.append(GenericTagInterface.getDataType(value));
        sb.append("\">");

        int arraySize = GenericTagInterface.getArraySize(value);

        if (GenericTagInterface.isInstanceOfTagValue(value))
        {
            sb.append("\n");

            if (arraySize > 0)
            {
                sb.append(arrayToString(value));
            }
            else
            {
                // For a DefaultTagValueImpl, toString yields its nested <tagValue> block.
                sb.append(value.toString());
                sb.append("\n");
            }
        }
        else if (arraySize > 0)
        {
            sb.append("\n");

            for (int i = 0; i < arraySize; i++)
            {
                sb.append("<");
                sb.append(XML_ELEMENT_TAGNAME);
                sb.append(">");
                sb.append(XMLUtil.escape((Array.get(value, i)).toString()));
                sb.append("</");
                sb.append(XML_ELEMENT_TAGNAME);
                sb.append(">\n");
            }
        }
        else
        {
            sb.append(XMLUtil.escape(value.toString()));
        }

        sb.append("</");
        sb.append(XML_ELEMENT_TAGNAME);
        sb.append(">");

        return sb;
    }


// Serializes an array of DefaultTagValueImpl, passed as Object.
    public static StringBuffer arrayToString(Object val)
    {
    	StringBuffer sb = new StringBuffer("<");
        sb.append(XML_TAGNAME_ARRAY);
        sb.append(">\n");

        for (int i = 0; i < Array.getLength(val); i++)
        {
            sb.append(((DefaultTagValueImpl)Array.get(val, i)).toString());
            sb.append("\n");
        }

        sb.append("</");
        sb.append(XML_TAGNAME_ARRAY);
        sb.append(">");

        return sb;
    }
    
    @Override
    public Object parseFromString(String valueInString) throws Exception
    {
        // Same as parseFromStringStatic. The root element of the parsed document decides the
        // result type.
        return parseFromDOMElement(XMLUtil.parseFromString(valueInString).getDocumentElement());
    }

    public static Object parseFromStringStatic(String valueInString) throws Exception
    {
        return parseFromDOMElement(XMLUtil.parseFromString(valueInString).getDocumentElement());
    }
    
    /**
     * Returns a DefaultTagValueImpl[] for a <tagValueArray> root and a DefaultTagValueImpl for a
     * <tagValue> root. For any other root name it returns null.
     */
    public static Object parseFromDOMElement(Element el) throws Exception
    {

        Object newTagValue = null;

        if (el.getNodeName().equals(XML_TAGNAME_ARRAY))
        {
            List<Element> nodes = XMLUtil.getChildrenByTagName(el, XML_TAGNAME);
            newTagValue = new DefaultTagValueImpl[nodes.size()];
            int i = 0;

            for (Element el2 : nodes)
            {
                // Each child is a <tagValue>, so the recursive call yields a DefaultTagValueImpl,
                // which Array.set can store in this array. Any other type would raise
                // IllegalArgumentException.
                Array.set(newTagValue, i, parseFromDOMElement(el2));
                i++;
            }
        }
        else if (el.getNodeName().equals(XML_TAGNAME))
        {
            List<Element> nodes = XMLUtil.getChildrenByTagName(el, XML_ELEMENT_TAGNAME);

            // A <tagValue> without value children is rejected, so every parsed instance holds at
            // least one element.
            if ((nodes == null) || (nodes.size() == 0))
            {
                throw new GenericTagInterfaceException("node does not contain any <" +
                    XML_ELEMENT_TAGNAME + "> elements");
            }

            newTagValue = new DefaultTagValueImpl();
            Object newElementValue = null;

            for (Element elIn : nodes)
            {
                // A repeated element name overwrites the earlier value, since putValue replaces
                // the map entry.
                String elementName = elIn.getAttribute("element");

                // getAttribute gives "" for a missing attribute, so a missing element name is
                // rejected here.
                if (elementName.equals(""))
                {
                    throw new GenericTagInterfaceException("parsing attribute 'element' failed in:\n" +
                        XMLUtil.nodeToString(elIn));
                }

                String dataType = elIn.getAttribute("dataType");

                // A dataType equal to this class's full name marks a nested value. Its child may
                // be either <tagValue> or <tagValueArray>.
                if (dataType.equals(DefaultTagValueImpl.class.getName()))
                {
                    Element elIn2 = XMLUtil.getSingleChildNodeOfName(elIn, XML_TAGNAME);

                    if (elIn2 == null)
                    {
                        elIn2 = XMLUtil.getSingleChildNodeOfName(elIn, XML_TAGNAME_ARRAY);
                    }

                    if (elIn2 == null)
                    {
                        throw new GenericTagInterfaceException("node contains neither <" +
                            XML_TAGNAME + "> nor <" + XML_TAGNAME_ARRAY +
                            "> element:\n" + XMLUtil.nodeToString(elIn));
                    }

                    newElementValue = parseFromDOMElement(elIn2);
                }
                else
                {
                    List<Element> subEl = XMLUtil.getChildrenByTagName(elIn, XML_ELEMENT_TAGNAME);

                    // Nested <value> children mark an array. Every item is parsed with the
                    // parent's dataType and stored in an Object[], not a typed array.
                    if ((subEl != null) && (subEl.size() > 0)) // Array values, tagName=dataType
                    {
                        newElementValue = new Object[subEl.size()];
                        
                        for (int j = 0; j < subEl.size(); j++)
                        {
                            Array.set(newElementValue, j, Tag.getBaseValueFromXML(subEl.get(j), dataType));
                        }
                    }
                    else
                    {
                        newElementValue = Tag.getBaseValueFromXML(elIn, dataType);
                    }
                }

                ((DefaultTagValueImpl)newTagValue).putValue(elementName, newElementValue);
            }
        }

        return newTagValue;
    }

    public static boolean isInstanceOf(Object val)
    {
        if (val == null)
        {
            return false;
        }
        else if (val.getClass().isArray())
        {
            // Arrays are judged by their first item only, and an empty array counts as no tag
            // value.
            if (Array.getLength(val) > 0)
            {
                return (Array.get(val, 0) instanceof DefaultTagValueImpl);
            }
            else
            {
                return false;
            }
        }
        else
        {
            return (val instanceof DefaultTagValueImpl);
        }
    }

}
