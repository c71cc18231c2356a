/*
 * Holds the validation XML element and attribute names, the accepted attribute values with their
 * defaults, and the localization keys. InputParamValidator matches each parameter's configured
 * type, mutability and string case against these values to pick its checks, and looks up failure
 * text by these keys, falling back to the key itself.
 */
package com.raldemex.services.scenario.internal.validation;

/**
 * Constants for parsing and validating scenario input parameters.
 */
public interface IValidationConstants {
	/*
	 * XML constants
	 */

	String VALIDATION_ELEMENT = "validation";

	String ENUMERATION_ELEMENT = "enumeration";

	String ENUM_VALUE_ELEMENT = "enumvalue";

	String LABEL_ATTRIBUTE = "label";

	String TYPE_ATTRIBUTE = "type";
	
	String MIN_LENGTH_ATTRIBUTE = "minlength";

	String MAX_LENGTH_ATTRIBUTE = "maxlength";

	String MIN_VALUE_ATTRIBUTE = "minvalue";

	String MAX_VALUE_ATTRIBUTE = "maxvalue";

	String UNIQUE_ATTRIBUTE = "unique";

	String MUTABILITY_ATTRIBUTE = "mutability";

	String STRING_CASE_ATTRIBUTE = "stringcase";
	
	String TRIM_WHITESPACE_ATTRIBUTE = "trim";
	
	
	/*
	 * Acceptable parameter values
	 */
		
	String STRING = "string";
	
	String INTEGER = "integer";
	
	String FLOAT = "float";
	
	String NUMBER = "number";
	
	String ENUMERATION = "enumeration";
	
	String BOOLEAN = "boolean";

	String DEFAULT_TYPE = STRING;
	
	/**
	 * On edit, a mutability of IMMUTABLE or CONSTANT is rejected with KEY_FIXED_OR_IMMUTABLE
	 * before any type check.
	 */
	String MUTABLE = "mutable";

	String IMMUTABLE = "immutable";
	
	String CONSTANT = "constant";
	
	String DEFAULT_MUTABILITY = MUTABLE;
	
	/**
	 * UPPER_CASE and LOWER_CASE rewrite the string after the length checks; MIXED_CASE leaves it
	 * unchanged.
	 */
	String UPPER_CASE = "upper";

	String LOWER_CASE = "lower";

	String MIXED_CASE = "mixed";

	String DEFAULT_STRING_CASE = MIXED_CASE;
	
	boolean DEFAULT_UNIQUENESS = false;
	
	/**
	 * Trimming runs before the length checks, so "  ab " counts as length 2.
	 */
	boolean DEFAULT_TRIM_WHITESPACE = true;
	
	Integer DEFAULT_MINIMUM_LENGTH = null;
	
	Integer DEFAULT_MAXIMUM_LENGTH = null;
	
	Number DEFAULT_MINIMUM_VALUE = null;
	
	Number DEFAULT_MAXIMUM_VALUE = null;
	
	boolean DEFAULT_WHOLE_NUMBER = false;
	
	Object[] DEFAULT_ENUMERATION_VALUES = null;
	
	String VALUE_TYPE_LITERAL = "literal";
	
	String VALUE_TYPE_BLOCK_OUTPUT = "block-output";

	String VALUE_TYPE_SCENARIO_VARIABLE = "variable";
	
	/*
	 * Localization constants
	 */
	
	String RESOURCE_BUNDLE = IValidationConstants.class.getPackage().getName()
		+ "." + "ScenarioValidationResources";

	String KEY_NOT_A_STRING = "validation.string.not_a_string";
	
	String KEY_NOT_A_LONG = "validation.long.not_a_long";
	
	String KEY_NOT_A_DOUBLE = "validation.double.not_a_double";
	
	String KEY_NOT_A_BOOLEAN = "validation.boolean.not_a_boolean";
	
	String KEY_FIXED_OR_IMMUTABLE = "validation.fixed_or_immutable";
	
	String KEY_MAX_LENGTH = "validation.string.max_length";
	
	String KEY_MIN_LENGTH ="validation.string.min_length";
	
	/**
	 * Range keys are used when both bounds are set; the minimum is message argument 0 and the
	 * maximum is argument 1.
	 */
	String KEY_RANGE_LENGTH = "validation.string.range_length";
	
	String KEY_MAX_VALUE = "validation.number.max_value";
	
	String KEY_MIN_VALUE = "validation.number.min_value";
	
	String KEY_RANGE_VALUE = "validation.number.range_value";
	
	/**
	 * Used when an enumeration has no values, so every value fails.
	 */
	String KEY_ENUM_MISSING_CONSTRAINTS = "validation.enumeration.missing_constraints";
	
	String KEY_ENUM_VALUE = "validation.enumeration.value";
}
