package com.ab.gti;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers shared by the tag list, the tag values and the remote GTI protocol.
 */
public class XMLUtil {

    public static Document parseFromString(String xml) throws Exception {
        return newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document parseFromFile(String fileName) throws Exception {
        return newDocumentBuilder().parse(new File(fileName));
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }

    /**
     * Returns the node as XML text without an XML declaration, for error messages.
     */
    public static String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return String.valueOf(node);
        }
    }

    /**
     * Returns the direct child elements of the given name, in document order.
     */
    public static List<Element> getChildrenByTagName(Element el, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
                result.add((Element)node);
            }
        }
        return result;
    }

    /**
     * Returns the direct child element of the given name when there is exactly one, else null.
     */
    public static Element getSingleChildNodeOfName(Element el, String name) {
        List<Element> children = getChildrenByTagName(el, name);
        if (children.size() == 1) {
            return children.get(0);
        }
        return null;
    }

    /**
     * Returns the text of the element's direct text nodes, or null when it has none.
     */
    public static String getElementTextNodeValue(Element el) {
        StringBuilder result = null;
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
                if (result == null) {
                    result = new StringBuilder();
                }
                result.append(node.getNodeValue());
            }
        }
        return result == null ? null : result.toString();
    }

    /**
     * Splits a list as convertObjectToString writes it into its trimmed top-level items. Commas
     * inside () and [] belong to their item: "[(0, [1, 2]), (1, [3, 4])]" gives two items, and
     * "[]" gives none.
     * @param size - the expected number of items.
     */
    public static ArrayList<String> parseArray(String value, int size) {
        ArrayList<String> result = new ArrayList<String>(size);
        String s = value.trim();
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        if (s.trim().length() == 0) {
            return result;
        }
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(' || ch == '[') {
                depth++;
            } else if (ch == ')' || ch == ']') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                result.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        result.add(s.substring(start).trim());
        return result;
    }

    /**
     * Returns the text with the characters that XML markup gives a meaning (&amp; &lt; &gt; &quot;
     * &apos;) replaced by their entities, so it can stand as element text or attribute value.
     */
    public static String escape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&apos;"); break;
                default: result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * Takes the line breaks and tabs out of the message in place, so that it goes out as one line.
     */
    public static void removeWhiteSpaceCharacters(StringBuilder msg) {
        int j = 0;
        for (int i = 0; i < msg.length(); i++) {
            char ch = msg.charAt(i);
            if (ch != '\n' && ch != '\r' && ch != '\t') {
                msg.setCharAt(j++, ch);
            }
        }
        msg.setLength(j);
    }
}
