package com.ab.logix.tags;

import com.ab.cip.NodeProxy;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the CIP library's access to a Logix controller's tag table, and the stand-in
 * controller itself. Its tags come from a text file: controller.txt beside this class, or the file
 * that the system property logix.controller.tags names. Each line is a tag, "name TYPE [start
 * value]" (an array's start values separated by commas), or a structure type, "type NAME
 * member:TYPE ...". Each node URL gets its own copy of the tags, kept in memory while the process
 * runs.
 */
public class Tags {

    public static final String FILE_PROPERTY = "logix.controller.tags";

    private static final Map<String, Tag> controllers = new HashMap<String, Tag>();

    public static Tag getLogixControllerTags(NodeProxy nodeProxy) throws IOException {
        return getControllerTags(nodeProxy.getUrl());
    }

    /**
     * The tag table of the stand-in controller at the given address, loaded on first use.
     */
    public static synchronized Tag getControllerTags(String url) throws IOException {
        Tag table = controllers.get(url);
        if (table == null) {
            table = load();
            controllers.put(url, table);
        }
        return table;
    }

    private static Tag load() throws IOException {
        String fileName = System.getProperty(FILE_PROPERTY);
        InputStream in = fileName != null ? new FileInputStream(fileName) : Tags.class.getResourceAsStream("controller.txt");
        Map<String, String[]> structureTypes = new HashMap<String, String[]>();
        Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+", 3);
                if (fields[0].equals("type")) {
                    structureTypes.put(fields[1], fields[2].split("\\s+"));
                } else {
                    tags.put(fields[0], createTag(fields[0], fields[1], fields.length > 2 ? fields[2] : null, structureTypes));
                }
            }
        }
        return new Tag("", "", null, tags);
    }

    private static Tag createTag(String name, String type, String startValue, Map<String, String[]> structureTypes) {
        int bracket = type.indexOf('[');
        if (bracket != -1) {
            String baseType = type.substring(0, bracket);
            Tag[] elements = new Tag[Integer.parseInt(type.substring(bracket + 1, type.indexOf(']')))];
            String[] startValues = startValue == null ? new String[0] : startValue.split(",");
            for (int i = 0; i < elements.length; i++) {
                String elementValue = i < startValues.length ? startValues[i].trim() : null;
                elements[i] = createTag(name + "[" + i + "]", baseType, elementValue, structureTypes);
            }
            return new Tag(name, type, elements, null);
        }
        String[] structureMembers = structureTypes.get(type);
        if (structureMembers != null) {
            Map<String, Tag> members = new LinkedHashMap<String, Tag>();
            for (String member : structureMembers) {
                String[] nameAndType = member.split(":");
                members.put(nameAndType[0], createTag(nameAndType[0], nameAndType[1], null, structureTypes));
            }
            return new Tag(name, type, null, members);
        }
        return new Tag(name, type, parseValue(type, startValue == null ? "" : startValue));
    }

    private static Object parseValue(String type, String text) {
        boolean noValue = text.length() == 0;
        if (type.equals("BOOL")) {
            return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
        } else if (type.equals("SINT")) {
            return Byte.valueOf(noValue ? 0 : Byte.parseByte(text));
        } else if (type.equals("INT")) {
            return Short.valueOf(noValue ? 0 : Short.parseShort(text));
        } else if (type.equals("DINT")) {
            return Integer.valueOf(noValue ? 0 : Integer.parseInt(text));
        } else if (type.equals("REAL")) {
            return Float.valueOf(noValue ? 0 : Float.parseFloat(text));
        } else if (type.equals("STRING")) {
            return text;
        }
        throw new IllegalArgumentException("unknown Logix type " + type);
    }
}
