package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IMember;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Factory for generating {@link MemberBase} objects.
 * 
 */
public class MemberFactory
{
    private final static String TYPE  = "type";
    private final static String NAME  = "name";
    private final static String VALUE = "value";

    public enum MemberType
    {
        /**
         * SEQUENCE and DICTIONARY are matched by prefix, so parameterised names such as
         * "sequence<integer>" still map to them.
         */
        BOOLEAN("boolean"), INTEGER("integer"), FLOAT("float"), STRING("string"), SEQUENCE("sequence"), DICTIONARY(
                "dictionary"), REFERENCE("reference");
        private String typename;

        MemberType(String typename)
        {
            this.typename = typename;
        }

        /**
         * Gets the type name.
         * 
         * @return The type name.
         */
        public String getTypeName()
        {
            return typename;
        }

        /**
         * Gets a MemberType from a string.
         * 
         * @param typeStr
         *            The type name.
         * @return The MemberType.
         */
        public static MemberType getTypeFromString(String typeStr)
        {
            // Exact matches come first; equals on a constant copes with a null typeStr.
            if (BOOLEAN.getTypeName().equals(typeStr))
            {
                return MemberType.BOOLEAN;
            }
            if (INTEGER.getTypeName().equals(typeStr))
            {
                return MemberType.INTEGER;
            }
            if (FLOAT.getTypeName().equals(typeStr))
            {
                return MemberType.FLOAT;
            }
            if (STRING.getTypeName().equals(typeStr))
            {
                return MemberType.STRING;
            }
            // The null checks are needed here because startsWith is called on typeStr itself.
            if (typeStr != null && typeStr.startsWith(SEQUENCE.getTypeName()))
            {
                return MemberType.SEQUENCE;
            }
            if (typeStr != null && typeStr.startsWith(DICTIONARY.getTypeName()))
            {
                return MemberType.DICTIONARY;
            }
            // Anything unmatched, null included, is treated as a reference, so this method never
            // returns null.
            return MemberType.REFERENCE;
        }

        @Override
        public String toString()
        {
            return typename;
        }
    }

    /**
     * Constructs an {@link IMember} from a map.
     * 
     * @param map
     *            A {@link StaxMap} holding the member's name and type.
     * @param context
     *            The {@link Context} this member belongs to.
     * @param monitor
     *            The {@link Monitor} this member belongs to.
     * @return The {@link IMember}.
     */
    public static IMember getMemberFromMap(StaxMap map, Context context, Monitor monitor) throws XMLStreamException
    {
        String name = map.getPropValue(NAME);
        String typeStr = map.getPropValue(TYPE);
        MemberType type = MemberType.getTypeFromString(typeStr);
        
        // The default branch is unreachable while getTypeFromString covers every enum value.
        switch (type)
        {
            case BOOLEAN:
                return new BooleanMember(name, context, monitor);
            case INTEGER:
                return new IntegerMember(name, context, monitor);
            case FLOAT:
                return new FloatMember(name, context, monitor);
            case STRING:
                return new StringMember(name, context, monitor);
            case SEQUENCE:
                // Container and reference members keep the full type text, since the enum drops
                // parameters.
                return new SequenceMember(name, typeStr, context, monitor);
            case DICTIONARY:
                return new DictionaryMember(name, typeStr, context, monitor);
            case REFERENCE:
                return new ReferenceMember(name, typeStr, context, monitor);
            default:
                return null;
        }
    }

    /**
     * Constructs an {@link IMember} that is a local variable from a map.
     * 
     * @param map
     *            A {@link StaxMap} holding the local's name, type and value.
     * @param context
     *            The {@link Context} this member belongs to.
     * @param stackFrame
     *            The {@link StackFrame} this local belongs to.
     * @return The {@link IMember}.
     * @throws XMLStreamException 
     */
    public static IMember getLocalFromMap(StaxMap map, Context context, StackFrame stackFrame) throws XMLStreamException
    {
        // Unlike getMemberFromMap, locals carry their value in the map, so each member gets a
        // preset value and never needs a monitor to fetch one.
        String name = map.getPropValue(NAME);
        String typeStr = map.getPropValue(TYPE);
        String value = map.getPropValue(VALUE);
        MemberType type = MemberType.getTypeFromString(typeStr);
                
        MemberBase retVal = null;
        
        switch (type)
        {
            case BOOLEAN:
                // The monitor is null for locals; getDebugger on such a member would throw, so it
                // depends on the preset value.
                retVal = new BooleanMember(name, context, null);
                // Boolean.parseBoolean never throws; anything but "true", ignoring case, gives
                // false.
                retVal.setValue(new BooleanValue(retVal,Boolean.parseBoolean(value)));
                break;
            case INTEGER:
                retVal = new IntegerMember(name, context, null);
                // A missing or malformed value makes parseLong or parseDouble throw an unchecked
                // exception.
                retVal.setValue(new IntegerValue(retVal,Long.parseLong(value)));
                break;
            case FLOAT:
                retVal = new FloatMember(name, context, null);
                retVal.setValue(new FloatValue(retVal,Double.parseDouble(value)));
                break;
            case STRING:
                retVal = new StringMember(name, context, null);
                retVal.setValue(new StringValue(retVal,value));
                break;
            case SEQUENCE:
                retVal = new SequenceMember(name, typeStr, context, null);
                retVal.setValue(new SequenceValue(retVal,value));
                break;
            case DICTIONARY:
                retVal = new DictionaryMember(name, typeStr, context, null);
                retVal.setValue(new DictionaryValue(retVal,value));
                break;
            case REFERENCE:
                retVal = new ReferenceMember(name, typeStr, context, null);
                retVal.setValue(new ReferenceValue(retVal,value));
                break;
            default:
                return null;
        }
        
        return retVal;
        
    }
}
