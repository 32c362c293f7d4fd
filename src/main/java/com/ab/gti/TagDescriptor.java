package com.ab.gti;

import com.ab.gti.memory.MemoryPhysicalTagDescriptor;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Describes one tag: its name, its normalized data type, bit, bit set and array details, and the
 * physical descriptor that creates the physical tag. Both constructors start with a
 * MemoryPhysicalTagDescriptor.
 */
public class TagDescriptor
{
	/* data types supported */
	public static String BOOLEAN = "java.lang.Boolean";
	public static String BYTE = "java.lang.Byte";
	public static String SHORT = "java.lang.Short";
	public static String INT = "java.lang.Integer";
	public static String FLOAT = "java.lang.Float";
	public static String STRING = "java.lang.String";
	
	public static String UNSUPPORTED = "N/A";
	/**
	 * BIT and BITSET are not class names. convertDataType keeps them as given; the other types are
	 * stored as full class names.
	 */
	public static String BIT = "bit";
	public static String BITSET = "bitset";
	
	/** Name of the descriptor tag */
	public static String XML_TAGNAME = "tag";
	
	/** Tag name */
	protected String name;
	
	/** Data type as a full class name */
	protected String dataType;
	
	/** physical location of the tag */
	private PhysicalTagDescriptor physicalTagDescriptor;
	
	/** bit position when data type == BIT */
	protected int bitPosition;
	
	/** bit set when data type == BITSET */
	protected BitSet bitSet;
	
	/** array size (if the tag is an array) */
	protected int arraySize;
	
	/**
	 * Create new instance of tag descriptor
	 */
	public TagDescriptor(String name, String dataType)
	{
		this.name = name;
		this.dataType = dataType;
		// -1 means "no bit position", and only BIT tags parse a real one. arraySize 0 means "not
		// an array", since isArray tests > 0.
		this.bitPosition = -1;
		this.bitSet = null;
		this.arraySize = 0;
		this.physicalTagDescriptor = new MemoryPhysicalTagDescriptor();
	}
	
	/**
	 * Create new descriptor
	 * @param name = name of the tag
	 * @param dataType = data type of the tag
	 * @param bitPosition (applicable to BIT tag)
	 */
	public TagDescriptor(String name, String dataType, int bitPosition, BitSet bitSet,
			int arraySize)
	{
		this.name = name;
		this.dataType = dataType;
		this.bitPosition = bitPosition;
		this.bitSet = bitSet;
		this.arraySize = arraySize;
		this.physicalTagDescriptor = new MemoryPhysicalTagDescriptor();
	}
	
	/**
	 * Get tag name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Get data type of this tag
	 * @return data type of this tag
	 */
	public String getDataType()
	{
		return dataType;
	}
	
	/**
	 * @return bit position (applicable to BIT tag)
	 */
	public int getBitPosition()
	{
		return bitPosition;
	}

	/**
	 * @return bit set (applicable for BITSET tag)
	 */
	public BitSet getBitSet()
	{
		return bitSet;
	}
	
	/**
	 * Returns array size
	 * @return array size
	 */
	public int getArraySize()
	{
		return arraySize;
	}
	
	/**
	 * @return the physical tag descriptor
	 */
	public PhysicalTagDescriptor getPhysicalTagDescriptor()
	{
		return physicalTagDescriptor;
	}


	/**
	 * Parse a tag xml element
	 * @param el = some tag element
	 * @return new TagDescriptor
	 * @throws GenericTagInterfaceException if input document is not valid
	 */
	public static TagDescriptor fromXML(Element el) throws GenericTagInterfaceException
	{
		TagDescriptor result;
		
		String tagName;
		String dataType;
		int bitPosition;
		BitSet bitSet;
		int arraySize;
	
		/* parse the tag name */
		tagName = el.getAttribute("name");
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so empty is
		// the "absent" test.
		if (tagName.equals(""))
			throw new GenericTagInterfaceException("parsing attribute 'name' failed in:\n" + XMLUtil.nodeToString(el));
		
		/* parse data type */
		dataType = el.getAttribute("dataType");
		if (dataType.equals(""))
			throw new GenericTagInterfaceException("parsing attribute 'dataType' failed in:\n" + XMLUtil.nodeToString(el));
		
		// Normalize before the BIT/BITSET checks below, which compare against the canonical form.
		// An unknown type throws here.
		dataType = convertDataType(dataType);
		
		/* parse array size */
		arraySize = 0;
		// arraySize is optional. If it is missing or not numeric it stays 0. A negative value
		// parses, but still counts as not an array.
		try
		{
			arraySize = Integer.parseInt(el.getAttribute("arraySize"));
		}
		catch (NumberFormatException e)
		{ // ignore
		}
		
		/* parse bit position */
		bitPosition = -1;
		if (dataType.equals(TagDescriptor.BIT))
		{
			// BIT tags cannot be arrays, and bitPosition is required and must be an integer.
			if (arraySize > 0)
				throw new GenericTagInterfaceException("arrays not supported for data type BIT in:\n" + XMLUtil.nodeToString(el));
			
			try
			{
				bitPosition = Integer.parseInt(el.getAttribute("bitPosition"));
			}
			catch (NumberFormatException e)
			{
				throw new GenericTagInterfaceException("parsing attribute 'bitPosition' failed in:\n" + XMLUtil.nodeToString(el));
			}
		}
		
		/* parse bit set */
		bitSet = null;
		if (dataType.equals(TagDescriptor.BITSET))
		{
			if (arraySize > 0)
				throw new GenericTagInterfaceException("arrays not supported for data type BITSET in:\n" + XMLUtil.nodeToString(el));
			
			// getElementsByTagName searches all descendants, so exactly one such element anywhere
			// under this tag is required.
			NodeList bsnl = el.getElementsByTagName(BitSet.XML_TAGNAME);
			if (bsnl == null || bsnl.getLength() != 1)
				throw new GenericTagInterfaceException("parsing <bitSet ...> element failed in:\n" + XMLUtil.nodeToString(el));
		
			bitSet = BitSet.fromXML((Element)bsnl.item(0));
		}
		
		/* initialize physical descriptor */
		Element phyEl = null;
		String phyDescClass = null;
		// The physical descriptor is optional. With zero or several such elements, phyEl stays
		// null and the memory descriptor's fromXML receives null.
		NodeList ptnl = el.getElementsByTagName(PhysicalTagDescriptor.XML_TAGNAME);
		if (ptnl != null && ptnl.getLength() == 1)
		{
			phyEl = (Element)ptnl.item(0);
			phyDescClass = phyEl.getAttribute(PhysicalTagDescriptor.XML_ATTRIBNAME_DESCCLASS);
			if (phyDescClass.equals(""))
				throw new GenericTagInterfaceException("attribute " + PhysicalTagDescriptor.XML_ATTRIBNAME_DESCCLASS +
						" not found in physical descriptor of tag " + tagName + " in:\n" + XMLUtil.nodeToString(phyEl));
		}
		else
			phyDescClass = MemoryPhysicalTagDescriptor.class.getName();
		
		// fromXML is invoked reflectively with a single Element argument. Any failure is rethrown
		// carrying only its message.
		Class[] params = new Class[1];
		params[0] = Element.class;
		Object[] args = new Object[1];
		args[0] = phyEl;
		Object phyTagDesc;
		try
		{
			phyTagDesc = GenericTagInterface.invokeMethod(phyDescClass, "fromXML", params, args);
		}
		catch (Exception e)
		{
			throw new GenericTagInterfaceException("invoking fromXML() method of " + phyDescClass + " failed " +
					"for tag " + tagName + "(reason: " + e.getMessage() + ")");
		}
		// Guards the cast below, because the loaded class may return any object.
		if (!(phyTagDesc instanceof PhysicalTagDescriptor))
			throw new GenericTagInterfaceException("Class " + phyDescClass + " is not subclass of " + 
					" JUCSPhysicalTagDescriptor class!");
		
		result = new TagDescriptor(tagName, dataType, bitPosition, bitSet, arraySize);
		result.setPhysicalTagDescriptor((PhysicalTagDescriptor)phyTagDesc);
		
		return result;
	}
	
	/**
	 * Get an xml representation of this tag descriptor
	 * @return xml representation of this tag descriptor
	 */
	public StringBuilder toXML()
	{
		StringBuilder xml = new StringBuilder("<tag name=\"");
		xml.append(name).append("\" dataType=\"").append(dataType).append("\"");
		
		// bitPosition is written only for BIT tags and arraySize only when positive, matching what
		// fromXML reads.
		if (getDataType().equals(TagDescriptor.BIT))
		{
			xml.append(" bitPosition=\"").append(bitPosition).append("\"");
		}
		
		if (arraySize > 0)
			xml.append(" arraySize=\"").append(arraySize).append("\"");
		
		xml.append(">\n");
		
		if (bitSet != null)
		{
			xml.append(bitSet.toXML()).append('\n');
		}
		
		xml.append(physicalTagDescriptor.toXML());
		xml.append("\n</tag>");
		
		return xml;
	}
		

	/**
	 * Convert the input data type to the corresponding one as supported
	 * by this tag
	 * @param dataType = input data type as string
	 * @return the same as the input data type but converted to standard
	 * format
	 * @throws GenericTagInterfaceException if data type is not supported
	 * or a TagValue class is not found
	 */
	private static String convertDataType(String dataType) throws GenericTagInterfaceException
	{
		String result = null;
		// Short names map to the full class-name constants; for example "integer" and "Int" both
		// become "java.lang.Integer".
		if (dataType.equals(BIT) || dataType.equals(BITSET))
			result = dataType;
		else if (dataType.equals("boolean") || dataType.equals("Boolean") || dataType.equals(BOOLEAN))
			result = BOOLEAN;
		else if (dataType.equals("byte") || dataType.equals("Byte") || dataType.equals(BYTE))
			result = BYTE;
		else if (dataType.equals("short") || dataType.equals("Short") || dataType.equals(SHORT))
			result = SHORT;
		else if (dataType.equals("int") || dataType.equals("Int") || dataType.equals("integer") || dataType.equals("Integer") || dataType.equals(INT))
			result = INT;
		else if (dataType.equals("float") || dataType.equals("Float") || dataType.equals(FLOAT))
			result = FLOAT;
		else if (dataType.equals("string") || dataType.equals("String") || dataType.equals(STRING))
			result = STRING;
		else
		{
			// Any other name must be a loadable class implementing TagValue. Every Throwable from
			// Class.forName, including linkage errors, becomes GenericTagInterfaceException.
			Class classToLoad = null;
			try
			{
				classToLoad = Class.forName(dataType);
			}
			catch (Throwable e)
			{
				throw new GenericTagInterfaceException("error loading class " + dataType + "(check if it is on CLASSPATH)");
			}
			
			// getInterfaces lists only interfaces declared by the class itself, not those
			// inherited from a superclass.
			Class[] interfaces = classToLoad.getInterfaces();
			for (int i = 0; i < interfaces.length; i++)
			{
				if (interfaces[i].getName().equals(TagValue.class.getName()))
				{
					result = classToLoad.getName();
					break;
				}
			}
			
			if (result == null)
				throw new GenericTagInterfaceException("error loading class " + dataType + ": class does not implement " +
						" genericTagInterface.TagValue interface");
		}
		
		return result;
	}
	
	/**
	 * Set physical descriptor for this tag
	 */
	public void setPhysicalTagDescriptor(PhysicalTagDescriptor physicalTagDescriptor)
	{
		this.physicalTagDescriptor = physicalTagDescriptor;
	}
	
	/**
	 * @return true if this tag is an array
	 */
	public boolean isArray()
	{
		if (arraySize > 0) return true;
		else return false;
	}

	/**
	 * @return true if this tag is a structure
	 */
	public boolean isStructure()
	{
		// Anything outside the listed scalar types counts as a structure, including custom
		// TagValue classes.
		if (dataType.equals(BOOLEAN) || dataType.equals(BIT) || 
				dataType.equals(BYTE) || dataType.equals(SHORT) ||
				dataType.equals(INT) || 
				dataType.equals(FLOAT) || dataType.equals(STRING))
			return false;
		
		return true;
	}

	/**
	 * Create new tag from this descriptor
	 * @param gti = GenericTagInterface that acts as a parent of the Tag
	 * to be created
	 * @return new Tag instance
	 * @throws Exception if the physical descriptor cannot create a new tag for some reason
	 */
	public Tag createTag(GenericTagInterface gti) throws Exception
	{
		// The Tag is built before its physical tag. If createPhysicalTag throws, the exception
		// propagates and the Tag is discarded.
		Tag tag = new Tag(this, gti);
		tag.linkWithPhysicalTag(physicalTagDescriptor.createPhysicalTag(gti));
		return tag;
	}
	
	/**
	 * Builds a memory-backed descriptor without XML. dataType is normalized as in fromXML, but
	 * bitPosition is always -1 and no BIT/array checks are made.
	 */
	public static TagDescriptor createDefaultTagDescriptor(String tagName, String dataType, int arraySize) throws Exception
	{
		TagDescriptor result = new TagDescriptor(tagName, convertDataType(dataType), -1, null, arraySize);
		result.setPhysicalTagDescriptor(new MemoryPhysicalTagDescriptor());
		return result;
	}
}
