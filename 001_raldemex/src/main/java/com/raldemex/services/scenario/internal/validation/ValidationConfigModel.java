package com.raldemex.services.scenario.internal.validation;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * The validation constraints of one scenario input parameter, read from its validation XML:
 * <pre>
 * &lt;validation type="integer" minvalue="0" maxvalue="100" mutability="mutable"/&gt;
 * &lt;validation type="string" minlength="1" maxlength="20" stringcase="upper" trim="false"/&gt;
 * &lt;validation type="enumeration"&gt;
 *     &lt;enumeration&gt;&lt;enumvalue&gt;RED&lt;/enumvalue&gt;&lt;enumvalue&gt;GREEN&lt;/enumvalue&gt;&lt;/enumeration&gt;
 * &lt;/validation&gt;
 * </pre>
 * An attribute that is absent (or not a number where one is needed) takes its default from
 * {@link IValidationConstants}. An enumvalue with no text takes its label attribute.
 */
public class ValidationConfigModel
{
	private static final Logger LOGGER = Logger.getLogger(ValidationConfigModel.class);

	private String type = IValidationConstants.DEFAULT_TYPE;
	private String mutability = IValidationConstants.DEFAULT_MUTABILITY;
	private String stringCase = IValidationConstants.DEFAULT_STRING_CASE;
	private boolean trimWhitespace = IValidationConstants.DEFAULT_TRIM_WHITESPACE;
	private Integer minimumLength = IValidationConstants.DEFAULT_MINIMUM_LENGTH;
	private Integer maximumLength = IValidationConstants.DEFAULT_MAXIMUM_LENGTH;
	private Number minimumValue = IValidationConstants.DEFAULT_MINIMUM_VALUE;
	private Number maximumValue = IValidationConstants.DEFAULT_MAXIMUM_VALUE;
	private Object[] enumerationValues = IValidationConstants.DEFAULT_ENUMERATION_VALUES;

	/**
	 * A model holding the defaults only.
	 */
	public ValidationConfigModel()
	{
	}

	/**
	 * A model read from a validation element.
	 * 
	 * @param validation the validation element
	 */
	public ValidationConfigModel(Element validation)
	{
		// The field initializers have already set the defaults. Each attribute that is present
		// overrides its default, so an empty attribute gives "", not the default.
		String value = validation.getAttributeValue(IValidationConstants.TYPE_ATTRIBUTE);
		if (null != value)
		{
			type = value.trim();
		}
		value = validation.getAttributeValue(IValidationConstants.MUTABILITY_ATTRIBUTE);
		if (null != value)
		{
			mutability = value.trim();
		}
		value = validation.getAttributeValue(IValidationConstants.STRING_CASE_ATTRIBUTE);
		if (null != value)
		{
			stringCase = value.trim();
		}
		value = validation.getAttributeValue(IValidationConstants.TRIM_WHITESPACE_ATTRIBUTE);
		if (null != value)
		{
			// Anything but "true" in any case reads as false, e.g. "yes" gives false.
			trimWhitespace = Boolean.valueOf(value.trim()).booleanValue();
		}
		// The current value, still the default, is passed as the fallback for a missing or bad
		// attribute.
		minimumLength = readInteger(validation, IValidationConstants.MIN_LENGTH_ATTRIBUTE, minimumLength);
		maximumLength = readInteger(validation, IValidationConstants.MAX_LENGTH_ATTRIBUTE, maximumLength);
		minimumValue = readNumber(validation, IValidationConstants.MIN_VALUE_ATTRIBUTE, minimumValue);
		maximumValue = readNumber(validation, IValidationConstants.MAX_VALUE_ATTRIBUTE, maximumValue);

		// A present enumeration element replaces the default even when it has no enumvalue
		// children; the result is then an empty array. File order is kept.
		Element enumeration = validation.getChild(IValidationConstants.ENUMERATION_ELEMENT);
		if (null != enumeration)
		{
			List<Object> values = new ArrayList<Object>();
			for (Iterator<?> iter = enumeration.getChildren(IValidationConstants.ENUM_VALUE_ELEMENT).iterator(); iter.hasNext();)
			{
				Element enumValue = (Element)iter.next();
				String text = enumValue.getTextTrim();
				// An enumvalue with neither text nor label adds "".
				if (0 == text.length() && null != enumValue.getAttributeValue(IValidationConstants.LABEL_ATTRIBUTE))
				{
					text = enumValue.getAttributeValue(IValidationConstants.LABEL_ATTRIBUTE);
				}
				values.add(text);
			}
			enumerationValues = values.toArray();
		}
	}

	private static Integer readInteger(Element element, String attribute, Integer defaultValue)
	{
		String value = element.getAttributeValue(attribute);
		if (null == value)
		{
			return defaultValue;
		}
		try
		{
			// Trimmed because Integer.valueOf rejects surrounding spaces. "3.0" is not an integer
			// and falls back to the default with a warning.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			LOGGER.warn("ValidationConfigModel - ignoring non-integer " + attribute + " value \"" + value + "\"");
			return defaultValue;
		}
	}

	/**
	 * Reads a whole number as a Long and anything else as a Double.
	 */
	private static Number readNumber(Element element, String attribute, Number defaultValue)
	{
		String value = element.getAttributeValue(attribute);
		if (null == value)
		{
			return defaultValue;
		}
		value = value.trim();
		try
		{
			// Long is tried first, so "100" gives Long 100. "2.5" and "1e3" fail here and become
			// Double 2.5 and 1000.0. A whole number too big for a long, e.g.
			// "99999999999999999999", also becomes a Double, 1.0E20.
			return Long.valueOf(value);
		}
		catch (NumberFormatException notWhole)
		{
			try
			{
				return Double.valueOf(value);
			}
			catch (NumberFormatException nfe)
			{
				LOGGER.warn("ValidationConfigModel - ignoring non-numeric " + attribute + " value \"" + value + "\"");
				return defaultValue;
			}
		}
	}

	/** @return the parameter type, e.g. "string", "integer", "float", "boolean" or "enumeration" */
	public String getType()
	{
		return type;
	}

	/** @return "mutable", "immutable" or "constant" */
	public String getMutability()
	{
		return mutability;
	}

	/** @return "upper", "lower" or "mixed" */
	public String getStringCase()
	{
		return stringCase;
	}

	/** @return whether string values are trimmed */
	public boolean getTrimWhitespace()
	{
		return trimWhitespace;
	}

	/** @return the minimum string length, or null for none */
	public Integer getMinimumLength()
	{
		return minimumLength;
	}

	/** @return the maximum string length, or null for none */
	public Integer getMaximumLength()
	{
		return maximumLength;
	}

	/** @return the minimum value, or null for none */
	public Number getMinimumValue()
	{
		return minimumValue;
	}

	/** @return the maximum value, or null for none */
	public Number getMaximumValue()
	{
		return maximumValue;
	}

	/** @return the allowed enumeration values, or null if none are given */
	public Object[] getEnumerationValues()
	{
		return enumerationValues;
	}

	public String toString()
	{
		return "ValidationConfigModel[type=" + type + ", mutability=" + mutability + ", stringCase=" + stringCase
			+ ", trim=" + trimWhitespace + ", length=" + minimumLength + ".." + maximumLength
			+ ", value=" + minimumValue + ".." + maximumValue
			+ ", enumeration=" + (null == enumerationValues ? null : Arrays.asList(enumerationValues)) + "]";
	}
}
