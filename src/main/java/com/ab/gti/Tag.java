package com.ab.gti;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;

/**
 * Class linking every instance of a tag descriptor with a physical tag in PLC's memory and
 * with a changes listener collection
 */

public class Tag extends TagDescriptor {

    // reference to the tag descriptor which was used for creating this tag
    private TagDescriptor tagDescriptor;

    // physical tag in the PLC associated with this tag
    protected PhysicalTag physicalTag;

    // current value of the tag
    // Note: if tag is array, value variable stores all
    // array elements values, i.e. the object is instance of Object[]
    private Object value;
    
    // listeners waiting for change in this tag
    private final LinkedList<TagValueChangeListener> listeners;

    /**
     * Created and started only for BITSET tags, so it is null for every other data type.
     */
    private WriteBitSetThread writeBitSetThread;

    /**
     * Receives the change notifications produced by checkForChange.
     */
    private GenericTagInterface gti;
    
    /**
     * Constructor - it used definition from <code>TagDescriptor</code> to
     * initialize tag properties
     */
    public Tag(TagDescriptor tagDescriptor, GenericTagInterface gti) throws Exception {
        super(tagDescriptor.getName(),
                tagDescriptor.getDataType(),
                tagDescriptor.getBitPosition(),
                tagDescriptor.getBitSet(),
                tagDescriptor.getArraySize());
        
        this.gti = gti;
        listeners = new LinkedList<TagValueChangeListener>();
        this.tagDescriptor = tagDescriptor;

        // create write bit set thread
        if (dataType.equals(BITSET)) {
            // Each BITSET tag gets its own thread at construction, so bit-set writes are queued
            // and applied in the background.
            writeBitSetThread = new WriteBitSetThread(this);
            writeBitSetThread.start();
        }
    }

    /**
     * Links the tag to a <code>PhysicalTag</code> instance that fully describes the physical tag inside the PLC
     * @param physicalTag reference to the physical tag that will be used to read/write from/to the PLC tag
     */
    public void linkWithPhysicalTag(PhysicalTag physicalTag) throws Exception {

        // The type check runs before anything is assigned, so a mismatch leaves the tag unlinked.
        physicalTag.matchDataTypes(this);
        this.physicalTag = physicalTag;

        // add this tag to physical tag's list of referencedTags
        this.physicalTag.addReferencedTag(this);

        // read value of tag to check connection and initialize value
        read();
    }

    /**
     * Links tag to a physical tag without reading
     * current value in the PLC
     */
    public void linkWithPhysicalTagNoRead(PhysicalTag physicalTag) throws Exception {

        this.physicalTag = physicalTag;

        // add this tag to physical tag's list of referencedTags
        this.physicalTag.addReferencedTag(this);

        // The stored value is still null here, so this first fill never triggers a change
        // notification.
        updateValue(physicalTag.value);
    }

    public void unconnectFromPhysicalTag() {
        // Only the back-reference is removed; the physicalTag field keeps pointing at the old tag.
        physicalTag.removeReferencedTag(this);
        // a BITSET tag's write thread ends with the tag
        if (writeBitSetThread != null) {
            writeBitSetThread.interrupt();
        }
    }

    protected synchronized Object read() throws Exception {
        // Requires a linked physical tag; the value read replaces the stored one and may notify
        // listeners.
        return updateValue(physicalTag.read());
    }

    /**
     * Only for arrays
     */
    protected synchronized Object readAt(int index) throws Exception {
        if (isArray()) {
            // Bounds are checked against the declared array size before the PLC is contacted.
            if (index >= 0 && index < arraySize) {
                return updateValueAt(physicalTag.readAt(index), index);
            } else {
                throw new GenericTagInterfaceException("Reading tag " + getName() + ": array index " + index + " out of bounds [" + arraySize + "]");
            }
        } else {
            throw new GenericTagInterfaceException("Error reading tag " + getName() + ": tag is not array");
        }
    }


    /**
     * Reads current value of the tag and checks that read type matches its data type
     * @param dataType Name of data type for reading (String/int/float/...)
     * @return current value of the tag
     */
    protected synchronized Object readAsType(String dataType) throws Exception {
        // check that data types are not matching
        if (!getDataType().equals(dataType))
            throw throwReadingException(dataType);
        // check if not array at this function
        if (isArray())
            throw new GenericTagInterfaceException("Error reading tag " + getName() + ": tag is array");
        // perform the reading from the PhysicalTag
        read();
        // Returns a copy, so the caller cannot change the stored value.
        return cloneValue(value);
    }

    protected synchronized Object readAsTypeAt(String dataType, int index) throws Exception {
        // check that data types/array size matches
        if (!getDataType().equals(dataType) || !isArray())
            throw throwReadingExceptionArray(dataType);
        // perform the reading from the PhysicalTag
        return readAt(index);
    }

    /**
     * Set list of values of this tag to newValue
     * @param newValue value returned by the communication device
     * @return copy of the new tag value
     */
    public Object updateValue(Object newValue) {
        // The first update after construction sees a null old value and never notifies. Array
        // containers and TagValue objects are copied on the way in and again on the way out, so
        // callers cannot alter the stored value.
        Object oldValue = value;
        value = cloneValue(newValue);

        checkForChange(oldValue, value);

        // return copy of new value
        return cloneValue(value);
    }

    /**
     * Updates value at index
     */
    public synchronized Object updateValueAt(Object newValue, int index) {
        // does this tag have listeners? in case yes we need to store old tag value
        Object oldValue = null;
        // The old value is snapshotted only when someone listens; without listeners the comparison
        // is skipped entirely.
        if (hasListeners()) {
            oldValue = cloneValue(value);
        }
        // store new value
        java.lang.reflect.Array.set(value, index, cloneValue(newValue));
        // check if it differs from old value / notify if yes
        if (hasListeners()) {
            checkForChange(oldValue, value);
        }

        // return a copy of the new value at index
        return cloneValue(java.lang.reflect.Array.get(value, index));
    }

    /**
     * Writes tag value to PLC and updates value
     * @param newValue new tag value
     * @throws Exception
     */
    protected synchronized void write(Object newValue) throws Exception {
        // first check array size
        int valueSize = GenericTagInterface.getArraySize(newValue);
        // A value with a positive array size is treated as an array and must match the tag's size
        // exactly.
        if (valueSize > 0) {
            // param is the array of values
            if (valueSize != getArraySize()) {
                throw new GenericTagInterfaceException("Writing tag " + getName() + " failed:" + " array size " + valueSize + " does not match tag array size " + getArraySize());
            }
            // check elements type
            for (int i = 0; i < valueSize; i++) {
                // Types are compared by Class.getName(), so data type constants only match if they
                // hold fully qualified class names. A null element throws NullPointerException.
                String dataTypeVal = java.lang.reflect.Array.get(newValue, i).getClass().getName();
                if (!dataTypeVal.equals(dataType)) {
                    throw new GenericTagInterfaceException("Writing tag " + getName() + " failed:" + ": data type " + dataTypeVal + " of element at index " + i + " does not match data type " + getDataType());
                }
            }
        } else {// set single value
            String dataTypeVal =  newValue.getClass().getName();
            // BIT tags take a Boolean and BITSET tags take a state name as a String. Every other
            // type must match the tag's data type exactly.
            if (getDataType().equals(BIT)) {
                if (!dataTypeVal.equals(BOOLEAN)) {
                    throw throwWritingException(dataTypeVal);
                }
            } else if (getDataType().equals(BITSET)) {
                if (!dataTypeVal.equals(STRING)) {
                    throw throwWritingException(dataTypeVal);
                }
            } else if (!getDataType().equals(dataTypeVal)) {
                throw throwWritingException(dataTypeVal);
            }
        }
        // perform the writing
        if (getDataType().equals(BIT)) {
            // BIT and BITSET writes only change selected bits of the shared physical word. A
            // BITSET write is queued, so this returns before the PLC is updated.
            writeBit(getBitPosition(), (Boolean)newValue);
        } else if (getDataType().equals(BITSET)) {
            writeBitSet((String)newValue);
        } else {
            physicalTag.write(newValue);
            // The cached value is updated only after the physical write has returned without
            // throwing.
            updateValue(newValue);
        }
    }

    protected synchronized void writeBit(int bitPosition, Boolean newValue) throws Exception {
        // set bit in the tag and check if value changed
        Object oldValue = value;
        // The current PLC word is read fresh rather than taken from the cache, so bits written by
        // other tags on the same word are preserved.
        Object physicalTagValue = physicalTag.read();
        value = setBit(physicalTagValue, bitPosition, newValue.booleanValue());
        physicalTag.write(value);
        
        checkForChange(oldValue, value);
    }

    protected synchronized void writeBits(BitSetState state) throws Exception {
        // set bit in the tag and check if value changed
        Object oldValue = value;
        Object physicalTagValue = physicalTag.read();
        value = setBits(physicalTagValue, state);
        physicalTag.write(value);
        checkForChange(oldValue, value);
    }

    public synchronized void writeBitSet(String value) throws Exception {
        // check if associated data type of tag is BIT_SET
        if (getDataType().equals(BITSET)) {
            // check if data type of data associated with tag matches BitSet
            if ((this.value instanceof Byte) || (this.value instanceof Short) || (this.value instanceof Integer) || (this.value instanceof Boolean)) {
                // get BitSetState
                BitSetState state = getBitSet().getState(value);
                // An unknown state name is rejected before anything is queued.
                if (state != null) {
                    // add request to queue
                    writeBitSetThread.addRequest(state);
                } else {
                    throw new UnsupportedOperationException("Cannot write bit set to tag " + getName() + " (unknown state " + value + ")");
                }                
            } else {
                throw new UnsupportedOperationException("Cannot write bit set to tag " + getName() + " which value is of type " + value.getClass().getName());
            }
        } else {
            throw new UnsupportedOperationException("Cannot write bit set to tag " + getName() + " of data type " + getDataType());
        }            
    }

    public synchronized void writeAt(Object newValue, int index) throws Exception {
        // The element class must equal the tag's data type exactly, with no BIT or BITSET
        // conversion.
        if (dataType.equals(newValue.getClass().getName())) {
            if (index >= 0 && index < getArraySize()) {
                physicalTag.writeAt(newValue, index);
                updateValueAt(newValue, index);
            } else {
                throw new GenericTagInterfaceException("Writing tag value " + getName() + ": array index " + index + " out of bounds [" + arraySize + "]");
            }
        } else {
            throw throwWritingException(newValue.getClass().getName());
        }
    }

    protected boolean checkForChange(Object oldValue, Object newValue) {
        // A null old value means there is no baseline yet, so nothing is reported.
        if (oldValue == null) {
            return false;
        }
        boolean result = false;

        Object oldVal = oldValue;
        Object newVal = newValue;

        // For a BIT tag only its own bit is compared, and Booleans are reported instead of the
        // whole word.
        if (getDataType().equals(BIT)) {
            boolean oldBit = getBit(oldValue, getBitPosition());
            boolean newBit = getBit(newValue, getBitPosition());
            if (oldBit!=newBit) {
                oldVal = new Boolean(oldBit);
                newVal = new Boolean(newBit);
                result = true;
            }
        } else if (getDataType().equals(BITSET)) {
            // For a BITSET tag, listeners receive the matched states rather than raw words.
            oldVal = getBitSet().matchState(oldValue);
            newVal = getBitSet().matchState(newValue);
            if (!oldVal.equals(newVal)) {
                result = true;
            }                
        } else if (oldValue.getClass().isArray()) {
            // Elements are compared with equals over the old array's length.
            for (int i=0; i<java.lang.reflect.Array.getLength(oldValue); i++) {
                if (!java.lang.reflect.Array.get(oldValue, i).equals(java.lang.reflect.Array.get(newValue, i))) {
                    result = true;
                    break;
                }
            }
        } else { // some simple data type
            result = !oldValue.equals(newValue);
        }
        
        // notify if difference found
        if (result) {
            // The change is handed to gti here; listeners are not called directly from this
            // method.
            gti.addNotifyListenerElement(this, oldVal, newVal);
        }
        
        return result;
    }
    
    public synchronized boolean hasListeners() {
        if (listeners.size()>0) {
            return true;
        } else {
            return false;
        }
    }
    
    public synchronized void addListener(TagValueChangeListener l) {
        // Null and duplicate listeners are ignored. Requires a linked physical tag.
        if ((l!=null) && !listeners.contains(l)) {
            listeners.addLast(l);
            
            // check for listening in the referenced tags
            physicalTag.checkReferencedTagListeners(this);        
        }
    }

    public synchronized void removeListener(TagValueChangeListener l) {
        if (l!=null) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                TagValueChangeListener currListener = (TagValueChangeListener)iterator.next();
                // Listeners are matched by identity, and every occurrence is removed.
                if (currListener==l) {
                    iterator.remove();
                }
            }
            // check for listening in the referenced tags
            physicalTag.checkReferencedTagListeners(this);        
        }
    }

    /**
     * An exception from one listener is logged, and the remaining listeners are still called. This
     * runs under the tag's lock.
     */
    protected synchronized void notifyListeners(Object oldValue, Object newValue) {
        for (ListIterator<TagValueChangeListener> li = listeners.listIterator(); li.hasNext(); ){
            TagValueChangeListener l = li.next();
            try {
                l.tagValueChanged(getName(), oldValue, newValue);
            }
            catch (Exception e){
                System.err.println("Exception thrown when notifying change listener " + l);  
                e.printStackTrace();
            }
        }
    }

    /**
     * @return Returns the tagDescriptor.
     */
    public TagDescriptor getDescriptor() {
        return tagDescriptor;
    }

    /**
     * Valid positions are 0-7 for Byte, 0-15 for Short, 0-31 for Integer and only 0 for Boolean.
     * For example, Byte 5 (binary 101) at position 2 gives true. A null value throws
     * NullPointerException while the message is being built.
     */
    public static boolean getBit(Object val, int bitPosition) throws UnsupportedOperationException {
        boolean result = false;
        boolean throwException = false;

        if (val instanceof Byte) {
            if (bitPosition>=0 && bitPosition<8) {
                byte b = ((Byte)val).byteValue();
                result = (b & (1 << bitPosition)) !=0;
            } else {
                throwException = true;
            }
        } else if (val instanceof Short) {
            if (bitPosition>=0 && bitPosition<16) {
                short s = ((Short)val).shortValue();
                result = (s & (1 << bitPosition)) !=0;
            } else {
                throwException = true;
            }
        } else if (val instanceof Integer) {
            if (bitPosition>=0 && bitPosition<32) {
                int i = ((Integer)val).intValue();
                result = (i & (1 << bitPosition)) !=0;
            } else {
                throwException = true;
            }
        } else if (val instanceof Boolean) {
            if (bitPosition==0) {
                result = ((Boolean)val).booleanValue();
            } else {
                throwException = true;
            }
        } else {
            throwException = true;
        }
        
        if (throwException) {
            throw new UnsupportedOperationException("Cannot get bit at position " + bitPosition + " of value " + val + " of data type " + val.getClass().getName());
        }

        return result;
    }

    /**
     * There is no range check. For Byte, position 8 gives mask (byte)256 = 0, so the value comes
     * back unchanged. A Boolean holds only bit 0, as in getBit; any other type returns null. For
     * example, Byte 5 with bit 1 set gives 7, and Byte 5 with bit 0 cleared gives 4.
     */
    public static Object setBit(Object value, int bitPosition, boolean bitValue) {
        Object result = null;

        if (value instanceof Byte) {
            byte mask = (byte)(1<<bitPosition);
            byte res;
            if (bitValue) {
                res = (byte)(((Byte)value).byteValue() | mask);
            } else {
                res = (byte)(((Byte)value).byteValue() & ~mask);
            }
            result = new Byte(res);
        } else if (value instanceof Short) {
            short mask = (short)(1<<bitPosition);
            short res;
            if (bitValue) {
                res = (short)(((Short)value).shortValue() | mask);
            } else {
                res = (short)(((Short)value).shortValue() & ~mask);
            }
            result = new Short(res);
        } else if (value instanceof Integer) {
            int mask = 1<<bitPosition;
            int res;
            if (bitValue) {
                res = ((Integer)value).intValue() | mask;
            } else {
                res = ((Integer)value).intValue() & ~mask;
            }
            result = new Integer(res);
        } else if (value instanceof Boolean) {
            result = (bitPosition == 0) ? new Boolean(bitValue) : value;
        }

        return result;
    }

    private Object setBits(Object value, BitSetState state) throws UnsupportedOperationException {
        Object result = value;

        // Elements are applied in order, so a later element for the same position wins.
        for (int i=0; i<state.getElementsSize(); i++) {
            BitSetStateElement element = state.getElement(i);
            result = setBit(result, element.getPosition(), element.getValue());
        }

        return result;
    }

    /**
     * Gives listeners' view of the value: a Boolean for BIT, the matched state for BITSET, and
     * otherwise the raw value.
     */
    protected Object getValueFormatted() {
        Object result;
        // check data type / BIT_SET
        if (getDataType().equals(BIT)) {   
            result = new Boolean(getBit(value, getBitPosition()));
        } else if (getDataType().equals(BITSET)) {
            result = getBitSet().matchState(value);
        } else { // default data type
            result = value;
        }

        return result;
    }

    private class WriteBitSetThread extends Thread {

        private LinkedList requests;
        private boolean finished = false;

        public WriteBitSetThread(Tag thisTag) {
            // Calls to writeBit and writeBits from this thread take the outer Tag's lock.
            super("LTI-WriteBitSet-" + thisTag.getName());
            requests = new LinkedList();
        }

        public void run() {
            while (!finished) {
                BitSetState state = null;

                // Only the dequeue runs under this thread's monitor, so addRequest is not blocked
                // while PLC writes run.
                synchronized(this) {
                    if (requests.size()>0) {
                        state = (BitSetState)requests.removeFirst();
                    }
                }

                if (state!=null) {
                    // With a nonzero delay, bits are written one by one with a pause between them
                    // but not after the last. A failed bit is logged and the next bit is still
                    // attempted.
                    if (state.getDelay() != 0) {
                        for (int i=0; i<state.getElementsSize(); i++) {
                            BitSetStateElement element = state.getElement(i);
                            try {
                                writeBit(element.getPosition(), element.getValue());
                            } catch (Exception e)  {
                                System.err.println("GenericTagInterface error!");
                                System.err.println("Error message: " + e.getMessage());
                                e.printStackTrace();
                                continue;
                            }
                            try {
                                if (i< (state.getElementsSize()-1)) {
                                    sleep(state.getDelay());
                                }
                            } catch (InterruptedException e) {
                                // An interrupt during the pause ends the thread, and the remaining
                                // bits and queued requests are never written.
                                return;
                            }
                        }
                    } else {
                        try {
                            // With zero delay, all bits go out in a single read-modify-write.
                            writeBits(state);
                        } catch (Exception e)  {
                            System.err.println("genericTagInterface error!");
                            System.err.println("Error message: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                synchronized(this) {
                    // The empty check and the wait share addRequest's monitor, so a notify cannot
                    // slip in between them. An interrupt while waiting stops the loop.
                    if (requests.size()==0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            finished = true;
                        }
                    }
                }
            }
        }

        public synchronized void addRequest(BitSetState bss) {
            requests.addLast(bss);
            notify();
        }
    }

    public static Object cloneValue(Object val) {
        Object result = val;
        if (val.getClass().isArray()) {
            // Only Object arrays are supported, since a primitive array fails this cast. The copy
            // is shallow except for TagValue elements, which are cloned. A null value throws
            // NullPointerException.
            result = ((Object[])val).clone();
            if (GenericTagInterface.isInstanceOfTagValue(val)) { 
                if (val.getClass().isArray()) {               
                    for (int i=0; i<java.lang.reflect.Array.getLength(val); i++) {
                        java.lang.reflect.Array.set(result, i, ((TagValue)java.lang.reflect.Array.get(val, i)).clone());                    
                    }
                    return result;
                } else {
                    result = ((TagValue)val).clone();
                }            
            }
        } else if (GenericTagInterface.isInstanceOfTagValue(val)) { 
            result = ((TagValue)val).clone();
        } 
        return result;    
    }

    private GenericTagInterfaceException throwReadingException(String dataType) {
        return new GenericTagInterfaceException("Reading tag " + getName() + " failed: tag of data type " + getDataType() + " cannot be read as " + dataType);
    }

    private GenericTagInterfaceException throwReadingExceptionArray(String dataType) {
        return new GenericTagInterfaceException("Reading tag " + getName() + " failed: tag of data type " + getDataType() + " cannot be read as" + dataType + " array");
    }

    private GenericTagInterfaceException throwWritingException(String dataType) {
        return new GenericTagInterfaceException("Writing tag " + getName() + " failed: cannot write " + dataType + " value to tag of data type " + getDataType());
    }

    private GenericTagInterfaceException throwWritingExceptionArray(String dataType, int index) {
        return new GenericTagInterfaceException("Writing tag " + getName() + " failed: cannot write " + dataType + " value to tag of data type " + getDataType() + "[" + getArraySize() + "] at index " + index);
    }

    public Object getValue(int index) {
        // A non-array tag returns its whole stored value. An array tag returns the element at the
        // index.
        if (!isArray()) {
            // non-array tag
            return value;
        } else {
            // array tag
            return java.lang.reflect.Array.get(value, index);
        }
    }

    /**
     * Creates instance of data type specified in parameter dataType
     * stored in XML element el - can work only with base types(non-array)
     */
    public static Object getBaseValueFromXML(Element el, String dataType) throws Exception {
        Object val = null;
        // Requires a text node. An unrecognised data type yields null.
        String nodeVal = XMLUtil.getElementTextNodeValue(el);
        if (nodeVal == null) throw new GenericTagInterfaceException("error parsing " + dataType + " value from " + XMLUtil.nodeToString(el));
        try {
            if (dataType.equals(BOOLEAN)) {
                // parseBoolean never throws; any text other than "true" (case-insensitive) gives
                // false.
                val = new Boolean(Boolean.parseBoolean(nodeVal));
            } else if (dataType.equals(BYTE)) {
                val = new Byte(Byte.parseByte(nodeVal));
            } else if (dataType.equals(SHORT)) {
                val = new Short(Short.parseShort(nodeVal));
            } else if (dataType.equals(INT)) {
                val = new Integer(Integer.parseInt(nodeVal));
            } else if (dataType.equals(FLOAT)) {
                val = new Float(Float.parseFloat(nodeVal));
            } else if (dataType.equals(STRING)) {
                val = nodeVal;
            }
        } catch (NumberFormatException e) {
            throw new GenericTagInterfaceException("error parsing " + dataType + " value from " + XMLUtil.nodeToString(el));
        }
        return val;
    }

}
