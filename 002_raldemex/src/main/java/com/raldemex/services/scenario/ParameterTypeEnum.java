package com.raldemex.services.scenario;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

/**
 * <p>
 * This enumeration type is used to describe the mappings between Scenario datatypes
 * and MonitorScript datatypes.  It also provides support for describing Java type
 * mappings.
 * </p>
 */
public enum ParameterTypeEnum
{
    /**
     * <p>
     * Represents a primitive string parameter.
     * </p>
     */
    STRING(ParameterTypeEnum.SCENARIO_TYPE_STRING),

    /**
     * <p>
     * Represents a primitive integer parameter.
     * </p>
     */
    INTEGER(ParameterTypeEnum.SCENARIO_TYPE_INTEGER),

    /**
     * <p>
     * Represents a primitive float parameter.
     * </p>
     */
    FLOAT(ParameterTypeEnum.SCENARIO_TYPE_FLOAT),

    /**
     * <p>
     * Represents a primitive Boolean parameter.
     * </p>
     */
    BOOLEAN(ParameterTypeEnum.SCENARIO_TYPE_BOOLEAN),

    /**
     * <p>
     * Represents a non-primitive enumeration type parameter.
     * </p>
     */
    ENUMERATION(ParameterTypeEnum.SCENARIO_TYPE_ENUMERATION);

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ParameterTypeEnum.class);

    /**
     * Scenario type string "string".
     */
    protected static final String SCENARIO_TYPE_STRING = "string";

    /**
     * Scenario type string "integer".
     */
    protected static final String SCENARIO_TYPE_INTEGER = "integer";

    /**
     * Scenario type string "float".
     */
    protected static final String SCENARIO_TYPE_FLOAT = "float";

    /**
     * Scenario type string "boolean".
     */
    protected static final String SCENARIO_TYPE_BOOLEAN = "boolean";

    /**
     * Scenario type string "enumeration".
     */
    protected static final String SCENARIO_TYPE_ENUMERATION = "enumeration";

    /**
     * MonitorScript type string "string".
     */
    protected static final String MS_TYPE_STRING = "string";

    /**
     * MonitorScript type string "integer".
     */
    protected static final String MS_TYPE_INTEGER = "integer";

    /**
     * MonitorScript type string "float".
     */
    protected static final String MS_TYPE_FLOAT = "float";

    /**
     * MonitorScript type string "boolean".
     */
    protected static final String MS_TYPE_BOOLEAN = "boolean";

    /**
     * MonitorScript type for enumerations, which are represented as "string".
     */
    protected static final String MS_TYPE_ENUMERATION = "string";

    /**
     * <p>
     * Default value for an unspecified integer type as a Long.
     * </p>
     */
    private final static Long DEFAULT_LONG_VALUE = new Long(0);

    /**
     * <p>
     * Default value for an unspecified float type as a Double.
     * </p>
     */
    private final static Double DEFAULT_DOUBLE_VALUE = new Double(0.0);

    /**
     * The type of this parameter, as it is known to the Scenario Service.
     */
    protected String scenarioType;

    /**
     * The type of this parameter, as it is known to the MonitorScript VM.
     */
    protected String monitorscriptType;

    /**
     * The class which will be used to represent this type.
     */
	protected Class<?> javaType;

    /**
     * <p>
     * The only constructor
     * </p>
     * 
     * @param scenarioType String matching a known enumeration value; see
     *            {@link ParameterTypeEnum}.
     */
    ParameterTypeEnum(String scenarioType)
    {
        // The constant is passed in and matched here instead of being assigned directly; a value
        // that matches no branch leaves all three fields null.
        if (ParameterTypeEnum.SCENARIO_TYPE_STRING.equalsIgnoreCase(scenarioType))
        {
            init(ParameterTypeEnum.SCENARIO_TYPE_STRING, ParameterTypeEnum.MS_TYPE_STRING, String.class);
        }
        else if (ParameterTypeEnum.SCENARIO_TYPE_INTEGER.equalsIgnoreCase(scenarioType))
        {
            // Integers are held as Long, so MonitorScript integers keep their 64-bit range.
            init(ParameterTypeEnum.SCENARIO_TYPE_INTEGER, ParameterTypeEnum.MS_TYPE_INTEGER, Long.class);
        }
        else if (ParameterTypeEnum.SCENARIO_TYPE_FLOAT.equalsIgnoreCase(scenarioType))
        {
            init(ParameterTypeEnum.SCENARIO_TYPE_FLOAT, ParameterTypeEnum.MS_TYPE_FLOAT, Double.class);
        }
        else if (ParameterTypeEnum.SCENARIO_TYPE_BOOLEAN.equalsIgnoreCase(scenarioType))
        {
            init(ParameterTypeEnum.SCENARIO_TYPE_BOOLEAN, ParameterTypeEnum.MS_TYPE_BOOLEAN, Boolean.class);
        }
        else if (ParameterTypeEnum.SCENARIO_TYPE_ENUMERATION.equalsIgnoreCase(scenarioType))
        {
            // Enumerations use the same MonitorScript and Java types as plain strings; only the
            // scenario type name tells them apart.
            init(ParameterTypeEnum.SCENARIO_TYPE_ENUMERATION, ParameterTypeEnum.MS_TYPE_ENUMERATION, String.class);
        }
    }

    /**
     * <p>
     * Internal initialization routine called only from the enum constructor.
     * </p>
     * 
     * @param scenarioType String
     * @param monitorscriptType String
     * @param javaType Class
     */
	void init(String scenarioType, String monitorscriptType, Class<?> javaType)
    {
        this.scenarioType = scenarioType;
        this.monitorscriptType = monitorscriptType;
        this.javaType = javaType;
    }

    /**
     * <p>
     * Get the name off the parameter type from Scenario Service.
     * </p>
     * 
     * @return String The type of parameter this object knows, as it is known to the Scenario
     *         Service.
     */
    public String getScenarioType()
    {
        return this.scenarioType;
    }

    /**
     * <p>
     * Get the MonitorScript name for this parameter type.
     * </p>
     * 
     * @return String The type of parameter this object knows, as it is known to the MonitorScript
     *         VM.
     */
    public String getMonitorScriptType()
    {
        return this.monitorscriptType;
    }

    /**
     * <p>
     * Get the Java class which can represent this object.
     * </p>
     * 
     * @return Class The Class which can represent this object.
     */
	public Class<?> getJavaType()
    {
        return this.javaType;
    }

    /**
     * <p>
     * Get the string representation for this type, which is the scenario type.
     * </p>
     * 
     * @return String
     */
    public String toString()
    {
        return this.scenarioType;
    }

    /**
     * Utility method that will return the enumerated parameter type matching the given Scenario
     * Service type string.
     * 
     * @param stype String
     * @return ParameterTypeEnum, or null if the <code>stype</code> argument is null.
     * @throws ScenarioServiceException if the <code>stype</code> argument does not correspond to a
     *             known scenario type.
     */
    public static ParameterTypeEnum fromScenarioType(String stype) throws ScenarioServiceException
    {
        // A null type name is logged and returned as null, whereas an unknown name throws, so
        // callers must handle both results.
        if (null == stype)
        {
            LOGGER.warn("ParameterTypeEnum.fromScenarioType() - the parameter is null");
            return null;
        }
        // Matching is case-sensitive, unlike the constructor, so "Integer" throws here.
        if (ParameterTypeEnum.SCENARIO_TYPE_STRING.equals(stype))
        {
            return ParameterTypeEnum.STRING;
        }
        if (ParameterTypeEnum.SCENARIO_TYPE_INTEGER.equals(stype))
        {
            return ParameterTypeEnum.INTEGER;
        }
        if (ParameterTypeEnum.SCENARIO_TYPE_FLOAT.equals(stype))
        {
            return ParameterTypeEnum.FLOAT;
        }
        if (ParameterTypeEnum.SCENARIO_TYPE_BOOLEAN.equals(stype))
        {
            return ParameterTypeEnum.BOOLEAN;
        }
        if (ParameterTypeEnum.SCENARIO_TYPE_ENUMERATION.equals(stype))
        {
            return ParameterTypeEnum.ENUMERATION;
        }
        final String msg = "ParameterTypeEnum.fromScenarioType() - unknown type: " + stype;
        LOGGER.warn(msg);
        throw new ScenarioServiceException(msg);
    }

    /**
     * <p>
     * Decode a string value into the corret object type, as indicated by paramType. Conversion will
     * use any relevant default value if the String is empty or null.
     * </p>
     * 
     * @param value String a string representaion of a parameter of the type indicated by paramType.
     * @param paramType ParameterTypeEnum the target type of the object to decode.
     * @return Object a value of the type expected for the indicated parameter type. null values and
     *         empty values for integer, float and boolean types will result in the default value
     *         for that type. If there is an error parsing, a warning will be logged and the default
     *         value will be returned. If paramType is null, the string will be returned.
     */
    public static Object decodeString(String value, final ParameterTypeEnum paramType)
    {
        Object result;
        // With no type there is nothing to convert to, so the raw string is returned unchanged.
        if ((null == paramType))
        {
            LOGGER.warn("ParameterTypeEnum.decodeString() - paramType must be non-null.");
            return value;
        }

        switch (paramType)
        {
            case STRING:
            case ENUMERATION:
                // Strings and enumeration values are returned as given, including null, with no
                // default applied.
                result = value;
                break;
            case INTEGER:
                try
                {
                    // null or "" gives 0L; a value that cannot be parsed is logged and also gives
                    // 0L, so a result of 0 cannot tell these apart from a real "0".
                    result = ((null == value) || (0 == value.length())) ? DEFAULT_LONG_VALUE : IntegerFieldType.TYPE
                            .parse(value);
                }
                catch (final ParserRuntimeException nfe)
                {
                    LOGGER.warn("ParameterTypeEnum.decodeString() - Failed to parse \"" + value
                            + "\" as a Long (will return default value instead); "
                            + ExceptionUtil.getMessageFromException(nfe));
                    LOGGER.debug("ParameterTypeEnum.decodeString(): ", nfe);
                    result = DEFAULT_LONG_VALUE;
                }
                break;
            case FLOAT:
                try
                {
                    // null or "" gives 0.0; a parse failure is logged and also falls back to 0.0.
                    result = ((null == value) || (0 == value.length())) ? DEFAULT_DOUBLE_VALUE : FloatFieldType.TYPE
                            .parse(value);
                }
                catch (final ParserRuntimeException nfe)
                {
                    LOGGER.warn("ParameterTypeEnum.decodeString() - Failed to parse \"" + value
                            + "\" as a Double (will return default value instead); "
                            + ExceptionUtil.getMessageFromException(nfe));
                    LOGGER.debug("ParameterTypeEnum.decodeString(): ", nfe);
                    result = DEFAULT_DOUBLE_VALUE;
                }
                break;
            case BOOLEAN:
                try
                {
                    // null, "" and unparseable input all give Boolean.FALSE.
                    result = ((null == value) || (0 == value.length())) ? Boolean.FALSE : BooleanFieldType.TYPE
                            .parse(value);
                }
                catch (final ParserRuntimeException e)
                {
                    LOGGER.warn("ParameterTypeEnum.decodeString() - Failed to parse \"" + value
                            + "\" as a Boolean (will return default value instead); "
                            + ExceptionUtil.getMessageFromException(e));
                    LOGGER.debug("ParameterTypeEnum.decodeString(): ", e);
                    result = Boolean.FALSE;
                }
                break;
            // All constants have cases above; this branch is reached only if a constant is added
            // without a matching case.
            default:
                LOGGER.error("ParameterTypeEnum.decodeString() - Unknown type designator: " + paramType);
                result = value;
                break;
        }
        return result;
    }


    /**
     * <p>
     * Test if a string value can be decoded into the corret object type, as indicated by paramType. 
     * A null string can only be decoded as a STRING or an ENUMERATION.
     * </p>
     * 
     * @param value String a string representaion of a parameter of the type indicated by paramType.
     * @param paramType ParameterTypeEnum the target type of the object to decode.
     * @return true if the object can be decoded into an object of the target type.
     */
    public static boolean canDecodeString(String value, final ParameterTypeEnum paramType)
    {
        // A null type is treated as not decodable, while decodeString returns the raw value for
        // it; the two methods differ on this input.
        if ((null == paramType))
        {
            LOGGER.warn("ParameterTypeEnum.canDecodeString() - paramType must be non-null.");
            return false;
        }

        switch (paramType)
        {
            case STRING:
            case ENUMERATION: // can always be represented as a string
                return true;
            case INTEGER:
            	// Here null is rejected, whereas decodeString maps null to the default; an empty
            	// string is handed to the parser, which decides whether it is accepted.
            	if (value == null) return false;
                try
                {
                	// The parsed value is discarded; only whether parsing throws matters.
                	IntegerFieldType.TYPE.parse(value);
                    return true;
                }
                catch (final ParserRuntimeException nfe) { return false; }
            case FLOAT:
            	if (value == null) return false;
                try
                {
                	FloatFieldType.TYPE.parse(value);
                    return true;
                }
                catch (final ParserRuntimeException nfe) { return false; }
            case BOOLEAN:
            	if (value == null) return false;
                try
                {
                	BooleanFieldType.TYPE.parse(value);
                    return true;
                }
                catch (final ParserRuntimeException e)
                {
                    return false;
                }
            default:
                LOGGER.error("ParameterTypeEnum.canDecodeString() - Unknown type designator: " + paramType);
                return false;
        }
    }
}
