package com.ab.gti;

import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps descriptors in document order. Names are not checked for uniqueness.
 */
public class TagList extends LinkedList<TagDescriptor>
{
	/** Name of the tag list (root tag of the list XML) */
	public static String XML_TAGNAME = "tagList";
	
	public static TagList fromXML(String xml) throws Exception
	{
		return TagList.fromDOM(XMLUtil.parseFromString(xml).getDocumentElement());
	}

	public static TagList fromFile(String fileName) throws Exception
	{
		return TagList.fromDOM(XMLUtil.parseFromFile(fileName).getDocumentElement());
	}
	
	/**
	 * Parse a tag list xml element
	 * @param element = the tagList element
	 * @return new TagList
	 * @throws GenericTagInterfaceException if input document is not valid
	 */
	public static TagList fromDOM(Element element) throws Exception
	{
		// The root must be named exactly "tagList". getElementsByTagName also finds nested <tag>
		// elements, in document order.
		if (!element.getNodeName().equals(TagList.XML_TAGNAME))
			throw new GenericTagInterfaceException("<tagList> element not found");
		
		NodeList nl = element.getElementsByTagName(TagDescriptor.XML_TAGNAME);
		if (nl == null || nl.getLength() == 0)
			throw new GenericTagInterfaceException("XML does not contain any <tag> elements");
		
		TagList newList = new TagList();
		// One invalid tag aborts the whole parse, and no partial list is returned.
		for (int i = 0; i < nl.getLength(); i++)
			newList.addLast(TagDescriptor.fromXML((Element) nl.item(i)));
		
		return newList;
	}
	
	/**
	 * Get all tag descriptors of this list as xml
	 * @return tag descriptors of this list as xml
	 */
	public String toXML()
	{
		StringBuilder sb = new StringBuilder("<tagList>\n");
		ListIterator iterator = listIterator();
		while (iterator.hasNext())
		{
			TagDescriptor tg = (TagDescriptor) iterator.next();
			sb.append(tg.toXML()).append('\n');
		}
		sb.append("\n</tagList>");
		return sb.toString();
	}
	
	/**
	 * Get tag descriptor by name
	 * @param tagName
	 * @return TagDescriptor instance
	 */
	public TagDescriptor getTagDescriptor(String tagName)
	{
		TagDescriptor result = null;
		ListIterator iterator = listIterator();
		while (iterator.hasNext())
		{
			TagDescriptor tg = (TagDescriptor) iterator.next();
			// Only the first match is returned, or null if there is none.
			if (tg.getName().equals(tagName))
			{
				result = tg;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Replace the tag descriptor of this list with another one
	 * @param tagDesc = tag descriptor of this list to be replaced
	 * @param newTagDesc = tag descriptor to be inserted
	 */
	public void replace(TagDescriptor tagDesc, TagDescriptor newTagDesc)
	{
		// TagDescriptor does not override equals, so this finds the same instance. A descriptor
		// not in the list is ignored.
		int index = this.indexOf(tagDesc);
		if (index != -1)
		{
			remove(index);
			add(index, newTagDesc);
		}
	}

	/**
	 * Remove tag descriptor of this list by name
	 * @param tagName = name of the tag to be removed
	 */
	public void removeTagDescriptor(String tagName)
	{
		// Removes every descriptor with that name, not just the first. iterator.remove keeps the
		// traversal valid.
		ListIterator iterator = listIterator();
		while (iterator.hasNext())
		{
			TagDescriptor tg = (TagDescriptor) iterator.next();
			if (tg.getName().equals(tagName))
				iterator.remove();
		}
	}
}
