/*
 * Binds a generic tag to a Logix controller tag proxy and converts between Java values and the
 * controller's typed reads and writes. The public read, readAt, write and writeAt calls go through
 * the owning JUCSDevice. The matching *Synchronized methods then pick a path by the isStructure
 * flag. Base values go through readBaseValue and writeBaseValue, and structures go through
 * readStructureValue and writeStructureValue, which walk a TagValue template held in the inherited
 * value field member by member. That flag and template are set either by the three-argument
 * constructor or by matchDataTypes. Static helpers parse Logix type strings, dimensions and tag
 * names, and build values straight from a controller tag.
 */
package com.ab.gti.jucs;

import com.ab.gti.DefaultTagValueImpl;
import com.ab.gti.GenericTagInterface;
import com.ab.gti.GenericTagInterfaceException;
import com.ab.gti.PhysicalTag;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagValue;
import com.ab.logix.tags.Tag;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;

public class JUCSPhysicalTag extends PhysicalTag {

    /**
     * Controller tag this object reads and writes; its members and array elements are reached
     * through getMember and getMemberAt.
     */
    Tag logixTagProxy;
    /**
     * Selects the structure path in the *Synchronized methods: true when value holds a TagValue
     * template or an array of them, false for plain types and arrays of plain types.
     */
    private boolean isStructure;

    /**
     * creates undefined physical tag
     * @param logixTagProxy
     */
    public JUCSPhysicalTag(Tag logixTagProxy, JUCSDevice device) {
        this.logixTagProxy = logixTagProxy;
        setDevice(device);
    }

    /**
     * creates physical tag, sets value from parameter
     * @param logixTagProxy
     * @param value
     */
    public JUCSPhysicalTag(Tag logixTagProxy, JUCSDevice device, Object value) {
        this(logixTagProxy, device);
        this.value = value;
        // The given value doubles as a template: a TagValue turns on the structure path, so later
        // reads fill this same object.
        if (GenericTagInterface.isInstanceOfTagValue(value)) {
            this.isStructure = true;
        }
    }


    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTag#read()
     */
    @Override
    public Object read() throws Exception {
        JUCSDevice device = (JUCSDevice) getDevice();
        // The read goes through the device rather than straight to the proxy; the tag-side read
        // logic is readSynchronized below.
        return device.readSynchronized(this);
    }

    public Object readSynchronized()
	throws Exception {
	    // Structure reads fill the template held in value and return that same object, not a fresh
	    // copy.
	    if (isStructure) {
            return readStructureValue(logixTagProxy, value);
        } else {
            return readBaseValue(logixTagProxy);
        }
	}
    /**
     * reads base value which could be plain old java type or an array of them
     * @param tag
     * @return
     * @throws Exception
     */
    private Object readBaseValue(Tag tag) throws Exception {
        Object result = null;
        String type = tag.getType();
        // 0 means scalar, a positive count means a one-dimensional array, and -1 means more than
        // one dimension.
        int arraySize = getArraySizeOfLogixTag(tag);

        if (arraySize == -1) {
            throw new GenericTagInterfaceException("cannot read multi-dimensional array tag " + tag.getName());
        } else if (arraySize > 0) {
            // A one-dimensional array becomes an Object[] with one slot per controller member,
            // each filled by recursion on getMemberAt(i); a DINT[3] tag yields three Integer
            // values.
            result = new Object[arraySize];
            for (int i = 0; i < arraySize; i++) {

                Tag currentTag = tag.getMemberAt(i);
                Object res = readBaseValue(currentTag);
                Array.set(result, i, res);
            }
            return result; // array
        } else {
            // Maps Logix types to Java wrappers: BOOL to Boolean, SINT to Byte, INT to Short, DINT
            // to Integer, REAL to Float and STRING to String. Any other type leaves the result
            // null.
            if (type.equals("BOOL")) {
                result = new Boolean(tag.readBoolean());
            } else if (type.equals("SINT")) {
                result = new Byte(tag.readByte());
            } else if (type.equals("INT")) {
                result = new Short(tag.readShort());
            } else if (type.equals("DINT")) {
                result = new Integer(tag.readInt());
            } else if (type.equals("REAL")) {
                result = new Float(tag.readFloat());
            } else if (type.equals("STRING")) {
                result = new String(tag.readString());
            }
            return result; // single object
        }
    }

    /**
     * reads possibly complex tag value which could be
     * - array
     * - struct
     * - combination of these
     * @param logixTag
     * @param tagValue
     * @return
     * @throws Exception
     */
    private Object readStructureValue(Tag logixTag, Object tagValue) throws Exception {
        // A non-array template is a single structure. Each of its element names is looked up as a
        // member of the controller tag, and the element is overwritten in place with the value
        // read, recursing for nested TagValue elements.
        if (!tagValue.getClass().isArray()) {
            String[] elementNames = ((TagValue) tagValue).getElementNames();
            for (int i = 0; i < elementNames.length; i++) {
                Object element = ((TagValue) tagValue).getValue(elementNames[i]);
                Tag member = null;
                try {
                    member = logixTag.getMember(elementNames[i]);
                } catch (Exception ex) {
                    throw new GenericTagInterfaceException("logix tag " + logixTag.getName()
                            + " does not contain element " + elementNames[i]);

                }
                // The template's current element decides the path, so its kind (a nested TagValue
                // or a base value) must already match the controller layout.
                if (GenericTagInterface.isInstanceOfTagValue(element)) {
                    ((TagValue) tagValue).putValue(elementNames[i], readStructureValue(member, element));
                } else {
                    ((TagValue) tagValue).putValue(elementNames[i], readBaseValue(member));    
                }
            }
            return tagValue;
        } else {
            // here we have tagValue as an array type of structure
            // therefore, we expect the logix tag to be an array of struct
            for (int i = 0; i < Array.getLength(tagValue); i++) {
                Object res = readStructureValue(logixTag.getMemberAt(i), Array.get(tagValue, i));
                Array.set(tagValue, i, res);
            }
            return tagValue;
        }
    }

    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTag#readAt(int)
     */
    @Override
    public Object readAt(int index) throws Exception {
        // Indexed reads also go through the device; readAtSynchronized holds the tag-side logic.
        JUCSDevice device = (JUCSDevice) getDevice();
        return device.readAtSynchronized(this, index);
    }
    
    public Object readAtSynchronized(int index)
        throws Exception {
        if (isStructure) {
            // For structures, value must be an array template here, because Array.get takes
            // element index as the template for member index; readAt(2) fills template element 2
            // from controller member 2.
            return readStructureValue(logixTagProxy.getMemberAt(index), Array.get(value, index));
        } else {
            // The base path reads only the controller member at index.
            return readBaseValue(logixTagProxy.getMemberAt(index));
        }
    }

    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTag#write(java.lang.Object)
     */
    @Override
    public void write(Object value) throws Exception {
        JUCSDevice device = (JUCSDevice) getDevice();
        // Writes likewise go through the device; writeSynchronized below does the tag-side work.
        device.writeSynchronized(this, value);
    }
    

    public void writeSynchronized(Object value)
	throws Exception {
	    // The path is chosen by isStructure, not by the type of the value passed in.
	    if (isStructure) {
            writeStructureValue(value, logixTagProxy);
        } else {
            writeBaseValue(value, logixTagProxy);
        }
	}

    /**
     * writes value to tag, could be simple value or complex tag value
     * @param value
     * @param logixTag
     * @throws Exception
     */
    private void writeStructureValue(Object value, Tag logixTag) throws Exception {
        // This mirrors readStructureValue. A single TagValue is written element by element to the
        // controller members of the same names, and an array is written element by element to
        // member i.
        if (!value.getClass().isArray()) {
            String[] elementNames = ((TagValue) value).getElementNames();
            for (int i = 0; i < elementNames.length; i++) {
                Object element = ((TagValue) value).getValue(elementNames[i]);
                Tag member = null;
                try {
                    member = logixTag.getMember(elementNames[i]);
                } catch (Exception ex) {
                    throw new GenericTagInterfaceException("logix tag " + logixTag.getName()
                            + " does not contain element " + elementNames[i]);
                }
                if (GenericTagInterface.isInstanceOfTagValue(element)) {
                    // Nested TagValue elements recurse; anything else is written as a base value
                    // or a base array.
                    writeStructureValue(element, member);
                } else {
                    writeBaseValue(element, member);
                }
            }
        } else {
            // The loop length comes from the given value, and each element is written to
            // controller member i.
            for (int i = 0; i < Array.getLength(value); i++) {
                writeStructureValue(Array.get(value, i), logixTag.getMemberAt(i));
            }
        }
    }

    /**
     * writes value of base type , could be plain old java type or an array of them
     * @param value
     * @param tag
     * @throws Exception
     */
    private void writeBaseValue(Object value, Tag tag) throws Exception {
        // The array length comes from the controller tag, so value must be an array with at least
        // that many elements, or Array.get throws ArrayIndexOutOfBoundsException.
        int arraySize = getArraySizeOfLogixTag(tag);
        if (arraySize == -1) {
            throw new GenericTagInterfaceException("writing multi-dimensional array tag " + tag.getName()
                    + " is not supported");
        } else if (arraySize > 0) {
            for (int i = 0; i < arraySize; i++) {
                Object currentValue = Array.get(value, i);
                Tag currentTag = tag.getMemberAt(i);
                writeBaseValueSingle(currentValue, currentTag);
            }
        } else {
            // For a scalar controller tag, value is written as one base value.
            writeBaseValueSingle(value, tag);
        }
    }

    /**
     * writes tag value for single base value to physical tag
     * @param value
     * @param tag
     * @throws Exception
     */
    private void writeBaseValueSingle(Object value, Tag tag) throws Exception {
        // The casts follow the same type map as readBaseValue, so value must be the matching
        // wrapper (for example Short for INT) or a ClassCastException is thrown. An unlisted Logix
        // type writes nothing.
        String type = tag.getType();
        if (type.equals("BOOL")) {
            tag.writeBoolean((Boolean) value);
        } else if (type.equals("SINT")) {
            tag.writeByte((Byte) value);
        } else if (type.equals("INT")) {
            tag.writeShort((Short) value);
        } else if (type.equals("DINT")) {
            tag.writeInt((Integer) value);
        } else if (type.equals("REAL")) {
            tag.writeFloat((Float) value);
        } else if (type.equals("STRING")) {
            tag.writeString((String) value);
        }
    }

    /* (non-Javadoc)
     * @see com.ab.gti.PhysicalTag#writeAt(java.lang.Object, int)
     */
    @Override
    public void writeAt(Object value, int index) throws Exception {
        // Indexed writes go through the device as well; writeAtSynchronized does the tag-side
        // work.
        JUCSDevice device = (JUCSDevice) getDevice();
        device.writeAtSynchronized(this, value, index);
    }
    

    public void writeAtSynchronized(Object value, int index)
	throws Exception {
	    // write structure array
	    if (value instanceof TagValue) { // structure array
	        // Unlike writeSynchronized, the path here is chosen by the runtime type of value. A
	        // TagValue goes to the structure writer for member index, and anything else, arrays
	        // included, goes to the base writer.
	        writeStructureValue(value, logixTagProxy.getMemberAt(index));
	    } else { // simple types or "simple" arrays
	        writeBaseValue(value, logixTagProxy.getMemberAt(index));

	    }
	}

    /**
     * Checks the descriptor against the controller tag's Logix type and throws
     * GenericTagInterfaceException on a mismatch. It also sets isStructure and, for structures, a
     * fresh default template in value that later structure reads and writes use.
     */
    @Override
    public void matchDataTypes(TagDescriptor tagDescriptor) throws Exception {
        String dataType = tagDescriptor.getDataType();
        String logixTagDataType = logixTagProxy.getType();
        // Bit and bitset descriptors are accepted against SINT, INT or BYTE controller tags and
        // return early, leaving isStructure and value as they were.
        if (dataType.equals(TagDescriptor.BIT) || dataType.equals(TagDescriptor.BITSET)) {
            if (logixTagDataType.equals("SINT") || logixTagDataType.equals("INT") || logixTagDataType.equals("BYTE")) {
                return;
            }
            throw new GenericTagInterfaceException("tag data type " + tagDescriptor.getDataType()
                    + " does not match physical tag data type " + logixTagDataType);

        }

        if (!tagDescriptor.isStructure()) {
            isStructure = false;

            // For a base descriptor, the type and array size are checked against the controller
            // tag itself.
            matchBaseDataType(tagDescriptor.getDataType(), tagDescriptor.getName(), tagDescriptor.getArraySize(), logixTagProxy);
        } else {
            isStructure = true;
            // The template built from the descriptor replaces any value given to the constructor
            // and is then matched element by element.
            value = GenericTagInterface.createDefaultTagValue(tagDescriptor);
            matchStructureDataType(value, tagDescriptor.getName(), logixTagProxy);
        }

    }



    /**
     * matches base data type for subtags
     * @param tagDataType
     * @param name
     * @param arraySize
     * @param logixTag
     * @throws GenericTagInterfaceException
     */
    private void matchBaseDataType(String tagDataType, String name, int arraySize, Tag logixTag) throws GenericTagInterfaceException {

        // For arrays, the controller tag must be one-dimensional with exactly arraySize elements,
        // and its element type is compared after dropping the bracket suffix, so DINT[4] becomes
        // DINT.
        String logixTagDataType = logixTag.getType();
        if (arraySize > 0) {
            int logixTagArraySize = getArraySizeOfLogixTag(logixTag);
            if (arraySize != logixTagArraySize) {
                throw new GenericTagInterfaceException("array size " + arraySize + " of tag/element " + name
                        + " does not match physical tag/element array size " + logixTagArraySize);
            }
            logixTagDataType = getBaseLogixType(logixTagDataType);
        }
        // Each listed descriptor type allows exactly one Logix type; descriptor types not listed
        // here pass without a check.
        if ((tagDataType.equals(TagDescriptor.BOOLEAN) && !logixTagDataType.equals("BOOL"))
                || (tagDataType.equals(TagDescriptor.BYTE) && !logixTagDataType.equals("SINT"))
                || (tagDataType.equals(TagDescriptor.SHORT) && !logixTagDataType.equals("INT"))
                || (tagDataType.equals(TagDescriptor.INT) && !logixTagDataType.equals("DINT"))
                || (tagDataType.equals(TagDescriptor.FLOAT) && !logixTagDataType.equals("REAL"))
                || (tagDataType.equals(TagDescriptor.STRING) && !logixTagDataType.equals("STRING"))) {
            throw new GenericTagInterfaceException("tag data type " + tagDataType
                    + " does not match physical tag data type " + logixTagDataType);
        }
    }

    /**
     * matches tag value structure with rockwell tag
     * @param tagValue
     * @param name
     * @param logixTag
     * @throws Exception
     */
    private void matchStructureDataType(Object tagValue, String name, Tag logixTag) throws Exception {
        int arraySize = 0;
        // For array templates, the length must equal the controller array length, and only element
        // 0 and member 0 are then compared, as prototypes for the rest.
        if (tagValue.getClass().isArray()) { 
            arraySize = Array.getLength(tagValue); // array
            int logixTagArraySize = getArraySizeOfLogixTag(logixTag);
            if (arraySize != logixTagArraySize) {
                throw new GenericTagInterfaceException("array size " + arraySize + " of tag/element " + name
                        + " does not match physical tag/element array size " + logixTagArraySize + " parsed from " + logixTag.getType());
            }
            // take prototype from first array member
            logixTag = logixTag.getMemberAt(0);
            tagValue = Array.get(tagValue, 0);
        }
        
        String[] elementNames = ((TagValue) tagValue).getElementNames();
        for (int i = 0; i < elementNames.length; i++) {
            Object element = ((TagValue) tagValue).getValue(elementNames[i]);
            
            Tag member = null;
            try {
                member = logixTag.getMember(elementNames[i]);
            } catch (Exception ex) {
                throw new GenericTagInterfaceException("no matching element of name " + elementNames[i]
                        + " found in logix tag for outer tag/element name " + name);
            }
            if (element instanceof TagValue) { // struct
                matchStructureDataType(element, elementNames[i], member);
            } else { // base type or array
                
                // A base element is described by its Java class name, or for an array by the class
                // name of element 0 plus the array length. That name is then checked in
                // matchBaseDataType; an empty array element makes Array.get throw here.
                String elementDataType = element.getClass().getName();
                
                int elementArraySize = 0;
                if (element.getClass().isArray()) {
                	elementArraySize = Array.getLength(element);	
                	elementDataType = Array.get(element, 0).getClass().getName();
                }
                matchBaseDataType(elementDataType, elementNames[i], elementArraySize, member);
            }
        }
    }
    
    /**
     * returns base logix type such as DINT for array type DINT[2,3] or direct logix type 
     * @param logixDataType
     * @return
     */
    public static String getBaseLogixType(String logixDataType) {
        String result = logixDataType;
        // DINT[2,3] has '[' at index 4, so the result is DINT; a type without '[' comes back
        // unchanged.
        if (logixDataType.indexOf('[') != -1) {
            result = logixDataType.substring(0, logixDataType.indexOf('['));
        }
        return result;
    }
    
    /**
     * get array size of logix tag, -1 multiple dimensions of array, 0 no array at all
     * @param tag
     * @return
     */
    private static int getArraySizeOfLogixTag(Tag tag) {
        // Dimensions {5} give 5, {2,3} give -1 and an empty array gives 0. Every caller that
        // reads, writes, matches or builds values throws when it sees -1.
        int[] dim = tag.getDimensions();
        int result = 0;
        if (dim.length == 1) {
            result = dim[0];
        } else if (dim.length > 1) {
            result = -1;
        }
        return result;
        
    }
    
    @Override
    public String getID() {
        // The controller tag's name serves as this tag's ID.
        return logixTagProxy.getName();
    }
    
    /**
     * creates java TagValue object for rockwell Tag
     * @param tag
     * @return
     * @throws Exception
     */
    public static Object createValueFromLogixTag(Tag tag) throws Exception {
        // Builds a fresh value shaped like the controller tag, unlike the read methods, which fill
        // a template. Base types map as in readBaseValue, and one-dimensional arrays become typed
        // wrapper arrays, such as Integer[] for DINT[3].
        Object val = null;
        
        String dataType = getBaseLogixType(tag.getType()); // to remove from DINT[2] -> DINT
        int arraySize = getArraySizeOfLogixTag(tag);
        if (arraySize == -1) {
            throw new GenericTagInterfaceException("multi-dimensional arrays not supported");
        }
        
        // base data types
        if (dataType.equals("BOOL")) {
            if (arraySize > 0) {
                val = new Boolean[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readBoolean());    
                }
                return val;
            }
            val = tag.readBoolean();
        } else if (dataType.equals("SINT")) {
            if (arraySize > 0) {
                val = new Byte[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readByte());    
                }
                return val;
            }
            val = tag.readByte();
        } else if (dataType.equals("INT")) {
            if (arraySize > 0) {
                val = new Short[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readShort());    
                }
                return val;
            }
            val = tag.readShort();
        } else if (dataType.equals("DINT")) {
            if (arraySize > 0) {
                val = new Integer[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readInt());    
                }
                return val;
            }
            val = tag.readInt();
        } else if (dataType.equals("REAL")) {
            if (arraySize > 0) {
                val = new Float[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readFloat());    
                }
                return val;
            }
            val = tag.readFloat();
        } else if (dataType.equals("STRING")) {
            if (arraySize > 0) {
                val = new String[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, tag.getMemberAt(i).readString());
                }
                return val;
            }
            val = tag.readString();
        } else {
            // complex tag value, i.e. struct
            if (arraySize > 0) {
                // Any other type is treated as a structure. Arrays become DefaultTagValueImpl[]
                // filled by recursion on each member, and a single structure becomes a
                // DefaultTagValueImpl that maps each member name to its recursively created value.
                val = new DefaultTagValueImpl[arraySize];
                for (int i = 0; i < arraySize; i++) {
                    Array.set(val, i, createValueFromLogixTag(tag.getMemberAt(i)));    
                }
                return val;
            }
            // Member order is not kept, since the elements go into a HashMap.
            HashMap <String, Object> elements = new HashMap<String, Object>(); 
            Iterator it = tag.members();
            while (it.hasNext()) {
                Tag member = (Tag) it.next();
                elements.put(member.getName(), createValueFromLogixTag(member));
            }
            val = new DefaultTagValueImpl(elements);
            return val;
            
        }
        return val;
    }

    /**
     * returns name of top level tag
     * Tag -> Tag
     * Tag[1] -> Tag
     * MyStruct.member -> MyStruct
     * @param tagName
     * @return
     */
   public static String getTopLevelName(String tagName) {
        // Scans for the first '[' or '.' and keeps the prefix before it: in MyStruct.member the
        // '.' sits at index 8, giving MyStruct. A name with neither character comes back whole.
        String topLevelName = tagName;
        char ch;
        for (int i = 0; i < tagName.length(); i++) {
            ch = topLevelName.charAt(i);
            if ( (ch == '[') || (ch == '.')) {
                topLevelName = tagName.substring(0, i);
                break;
            }
        }
        return topLevelName;
    }

    /**
     * updates the part of oldValue addressed by tagName with value
     */ 
   public void updateValue(Object oldValue, String tagName, Object value) throws Exception {
       // Walks tagName from the outermost level inward, consuming one [index] or .name part per
       // recursion, and writes value into oldValue in place. For an array of structures and
       // Tag[2].x, index 2 is parsed and tagName becomes .x. The recursion on element 2 then finds
       // no further '[' or '.' after the dot, so it stores value under key x.
       if(DefaultTagValueImpl.isInstanceOf(oldValue)) {
           if(oldValue.getClass().isArray()) { // It is an array of structure
               int beginIndex = tagName.indexOf('[');
               if (beginIndex == -1) throw new GenericTagInterfaceException("Can not update value of tag: " + tagName);
               int endIndex = tagName.indexOf(']',beginIndex);
               if (endIndex == -1) throw new GenericTagInterfaceException("Can not update value of tag: " + tagName);
               // A non-numeric index makes Integer.parseInt throw NumberFormatException, and an
               // index outside the array makes Array.get throw.
               int index = Integer.parseInt(tagName.substring(beginIndex + 1, endIndex));
               Object passedValue = Array.get(oldValue, index);
               tagName = tagName.substring(endIndex + 1);
               updateValue(passedValue, tagName, value);
           } else { // It is a single structure
               String key = null;
               // The key is the text after the first dot up to the next '[' or '.'. For .a.b the
               // key is a and the recursion continues with a.b on element a, where no further '['
               // or '.' follows the dot, so value is stored under key b.
               int dotIndex = tagName.indexOf('.');
               for (int i = dotIndex + 1 ; i < tagName.length(); i++)
               {
                   char ch = tagName.charAt(i);
                   if ( (ch == '[') || (ch == '.')) {
                       key = tagName.substring(dotIndex+1, i);
                       tagName = tagName.substring(dotIndex+1);
                       break;
                   }
               }
               if(key == null){
                   key = tagName.substring(dotIndex+1);
                   ((DefaultTagValueImpl)oldValue).putValue(key,value);
               }else{
                   updateValue(((DefaultTagValueImpl)oldValue).getValue(key),tagName,value);
               }
           }
       } else if(oldValue.getClass().isArray()){ // It is an array
           // For a plain array, the index between the first '[' and ']' selects the slot to
           // replace; for Arr[3], element 3 receives value.
           int beginIndex = tagName.indexOf('[');
           if (beginIndex == -1) throw new GenericTagInterfaceException("Can not update value of tag: " + tagName);
           int endIndex = tagName.indexOf(']',beginIndex);
           if (endIndex == -1) throw new GenericTagInterfaceException("Can not update value of tag: " + tagName);
           int index = Integer.parseInt(tagName.substring(beginIndex + 1, endIndex));
           try
           {
               tagName = tagName.substring(endIndex + 1);
           } catch(Exception e)
           { tagName = ""; }
           
           Array.set(oldValue, index, value);
           return;
       }
       
   }

}
