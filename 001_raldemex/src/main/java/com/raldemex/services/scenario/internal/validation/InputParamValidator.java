package com.raldemex.services.scenario.internal.validation;

import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.internal.ScenarioDefinition;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.JDOMUtilities;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;

/**
 * Validates scenario object input parameter values based on parameter
 * validation constraint information.
 * Each instance is related to a single scenario object definition.
 */
public class InputParamValidator {
	private static final Logger LOGGER = Logger.getLogger(InputParamValidator.class);
	
	private ScenarioDefinition scenarioDefiniton;
	
	/*
	 * List and Map are filled in parallel and may contain null entries.
	 * Map is required to support name lookup.
	 */
	private List<ValidationConfigModel> validationConfigModels;
	/**
	 * Keyed by parameter name in insertion order; a name whose constraints were empty or missing
	 * maps to null, which means "no validation".
	 */
	private Map<String,ValidationConfigModel> validationConfigModelsMap;
	
	/**
	 * Constructor. Create a new InputParamValidator for the supplied scenario definition.
	 *
	 * @param scenarioDefinition The ScenarioDefinition to validate parameter values for.
	*/
	public InputParamValidator(ScenarioDefinition scenarioDefinition){
		// Only an assertion, so with assertions off a null definition fails later with a
		// NullPointerException.
		assert (null != scenarioDefinition) : "scenarioDefinition parameter must be non-null.";
		
		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.<init> - constructing new validator for scenarioId: " + scenarioDefinition.getId());
		
		scenarioDefiniton = scenarioDefinition;
		
		createValidationConfigModels();
	}
	
	/**
	 * Create a ValidationConfigModel for each set of input parameter
	 * validation constraints supplied by the scenario.
	 */
	private void createValidationConfigModels(){
		List<String> constraintsList = scenarioDefiniton.getInputParameterConstraints();
		validationConfigModels = new ArrayList<ValidationConfigModel>(constraintsList.size());
		validationConfigModelsMap = new LinkedHashMap<String,ValidationConfigModel>(constraintsList.size());

		// Names and constraint strings are paired by position, so both collections must iterate in
		// the same order; extra entries in either are dropped.
		Iterator<String> namesIter = scenarioDefiniton.getInputParameterNames().iterator();

		
		Iterator<String> constraintsIter = constraintsList.iterator();
		while (constraintsIter.hasNext() && namesIter.hasNext()){
			String constraintsString = constraintsIter.next();
			String paramName = namesIter.next();

			Document jdomDoc = null;
			// An empty or null constraint string leaves the model null and that parameter
			// unvalidated.
			if (null != constraintsString && 0 < constraintsString.length()){
				jdomDoc = JDOMUtilities.synchronizedCreateDocumentFromXMLString(constraintsString);
			} else {
				LOGGER.warn("InputParamValidator.createValidationConfigModels() - scenarioId=\"" + scenarioDefiniton.getId() + "\", "
						+ "Missing validation constraints for paramName=\"" + paramName + "\"");
			}
			
			ValidationConfigModel validationConfigModel = null;
			if (null != jdomDoc){
				validationConfigModel = new ValidationConfigModel(jdomDoc.getRootElement());
			}
			
			// Add the results to my List and Map, which may contain null values.
			validationConfigModels.add(validationConfigModel);
			validationConfigModelsMap.put(paramName, validationConfigModel);

			if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.createValidationConfigModels() - scenarioId=\"" + scenarioDefiniton.getId() 
					+ "\", paramName=\"" + paramName + "\" - " + validationConfigModel);
		}
	}
	
	/**
	 * Validate the supplied input parameter values and optionally transform them if
	 * necessary (on a non-error basis). 
	 * Strings may be modified (i.e. trimmed and/or have their case changed) without throwing an exception.
	 * 
	 * Parameters whose names are not part of this scenario are skipped.

	 * @param inputParamValues The parameters to validate.
	 * @param stopAtFirstError If true, throw as soon as the first invalid parameter is found.
	 * @param edit True if these params are to be used as updates (i.e. immutable and constant params are rejected). 
	 * @throws InvalidInputParameterException Contains one ValidationFailureMessage for each invalid parameter value. 
	 */
	public void validateParameters(Map<String,Object> inputParamValues, boolean stopAtFirstError, boolean edit) throws InvalidInputParameterException{
		// Null or empty input passes as valid with no exception.
		if (null == inputParamValues || 0 == inputParamValues.size()) {
			if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateParameters() - scenarioId=\"" + scenarioDefiniton.getId()
					+ "\" - no values supplied - nothing to validate.");
			return;
		}
		
		Set<String> inputParamNames = scenarioDefiniton.getInputParameterNames();

		String paramName = null;
		String lastErrorParamName = null;
		String lastLocalizedError = null;
		String localizedError = null;
		InvalidInputParameterException validationException = null;
		int failureCount = 0;
		
		Iterator<Map.Entry<String,Object>> valuesIter = inputParamValues.entrySet().iterator();
		while (valuesIter.hasNext()){
			Map.Entry<String,Object> entry = valuesIter.next();
			paramName = entry.getKey();
			
			// First...
			// Check the param name before we try validation in here.
			if (!inputParamNames.contains(paramName)){
				continue;
			}
			
			// If there is an error, package it up for return to the caller.
			if (null != (localizedError = validateSingleParameterValue(entry, edit))){
				++failureCount;
				lastErrorParamName = paramName;
				lastLocalizedError = localizedError;
				if (null == validationException){
					validationException = new InvalidInputParameterException("Invalid input parameter(s). Exception contains ValidationFailureMessage(s).");
				}
				validationException.addValidationFailureMessage(paramName, localizedError);
				
				// The thrown exception then holds only the first failure and keeps the generic
				// message.
				if (stopAtFirstError){
					throw validationException;
				}
			}
		}
		
		if (null != validationException){
			// Consolidate single param error details into the message and allow the detailed breakdown to return from getVFM()
			if (1 == failureCount){
				InvalidInputParameterException singleValidationException = new InvalidInputParameterException("Invalid input parameter. Exception contains ValidationFailureMessage for param \""
						+ lastErrorParamName + "\": " + lastLocalizedError);
				singleValidationException.addValidationFailureMessage(lastErrorParamName, lastLocalizedError);
					
				validationException = singleValidationException;
			}
			throw validationException;
		}
	}
	
	/**
	 * Validate a single scenario service input parameter value.
	 * 
	 * @param param The name/value parameter to validate
	 * @param edit If true, the parent operation is instanceEdit()
	 * 
	 * @return A localized message indicating the reason why param validation failed
	 * or null if the value is valid.
	 */
	private String validateSingleParameterValue(Map.Entry<String,Object> param, boolean edit){
		String paramName = param.getKey();
		ValidationConfigModel validationConfig = validationConfigModelsMap.get(paramName);

		// Parameters without a config model always pass.
		if (null == validationConfig){
			if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateSingleParameterValue() - "
					+ "No validation config available for paramName: \"" + paramName + "\".");
			return null;
		}
		
		// Force an error if someone tries to edit fixed parameter values
		if (edit){
			String mutable = validationConfig.getMutability();
			if (IValidationConstants.IMMUTABLE.equals(mutable)
					|| IValidationConstants.CONSTANT.equals(mutable)){
				return getResource(IValidationConstants.KEY_FIXED_OR_IMMUTABLE, new String[]{paramName});
			}
		}
		
		String paramType = validationConfig.getType();
		String errorMsg = null;
		
		if (IValidationConstants.STRING.equals(paramType)){
			errorMsg = validateString(param, validationConfig);
			
		} else if (IValidationConstants.INTEGER.equals(paramType)){
			errorMsg = validateInteger(param, validationConfig);
			
		} else if (IValidationConstants.FLOAT.equals(paramType)){
			errorMsg = validateFloat(param, validationConfig);
			
		} else if (IValidationConstants.ENUMERATION.equals(paramType)){
			errorMsg = validateEnumeration(param, validationConfig);

		} else if (IValidationConstants.BOOLEAN.equals(paramType)){
			errorMsg = validateBoolean(param, validationConfig);

		} else {
			// This text is not localized and counts as a validation failure.
			errorMsg = "Internal Error - unknown parameter type. Param name: \"" + paramName + "\", Type: \"" + paramType + "\"";
		}
		
		if (null != errorMsg && LOGGER.debugEnabled()){
			LOGGER.debug("InputParamValidator.validateSingleParameterValue() - "
					+ "Returning failure message. paramName: \"" + paramName + "\", Message: \"" + errorMsg + "\".");
		}
		return errorMsg;
	}
	
	/**
	 * Validate a String value against the supplied ValidationConfigModel configuration.
	 * @param param The name/value parameter to validate; its value may be replaced by the trimmed and case-adjusted String.
	 * @param validationConfig The configuration populated from the supplied scenario XML.
	 */
	private String validateString(Map.Entry<String,Object> param, ValidationConfigModel validationConfig){
		String errorMsg = null;
		
		String paramName = param.getKey();
		Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateString() - " + paramName);

		if (!(paramValue instanceof String)){
			errorMsg = getResource(IValidationConstants.KEY_NOT_A_STRING);
			return errorMsg;
		}
		
		// First, trim the value if configured; the trimmed value is used for the length checks
		// and output to the caller.
		String stringValue = (String)paramValue;
		
		// The trimmed value is written back to the caller's entry even if a later length check
		// fails.
		if (validationConfig.getTrimWhitespace()){
			stringValue = stringValue.trim();
			param.setValue(stringValue);
		}			
		
		// Now check length constraints
		if (null != validationConfig.getMaximumLength()){
			int max = validationConfig.getMaximumLength();
			if (stringValue.length() > max){
				if (null != validationConfig.getMinimumLength()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_LENGTH, 
							new Object[]{validationConfig.getMinimumLength(), 
									validationConfig.getMaximumLength()});
					
				} else {
					// Max only error
					errorMsg = getResource(IValidationConstants.KEY_MAX_LENGTH, 
							new Object[]{validationConfig.getMaximumLength()});
				}
			}
		}
		
		// If only the minimum is broken, this message wins; both bounds set give the range message
		// either way.
		if (null != validationConfig.getMinimumLength()){
			int min = validationConfig.getMinimumLength();
			if (stringValue.length() < min){
				if (null != validationConfig.getMaximumLength()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_LENGTH, 
							new Object[]{validationConfig.getMinimumLength(), 
									validationConfig.getMaximumLength()});
					
				} else {
					// Min only error
					errorMsg = getResource(IValidationConstants.KEY_MIN_LENGTH, 
							new Object[]{validationConfig.getMinimumLength()});
				}
			}
		}
			
		// Lastly, apply the configured String case
		if (IValidationConstants.UPPER_CASE.equals(validationConfig.getStringCase())){
			stringValue = stringValue.toUpperCase();
			param.setValue(stringValue);
			
		} else if (IValidationConstants.LOWER_CASE.equals(validationConfig.getStringCase())) {
			stringValue = stringValue.toLowerCase();
			param.setValue(stringValue);
		}
		
		return errorMsg;
	}
	
	/**
	 * Validate an integer (Long) value against the supplied ValidationConfigModel configuration.
	 * 
	 * @param param The name/value parameter to validate.
	 * @param validationConfig The configuration populated from the supplied scenario XML.
	 */
	private String validateInteger(Map.Entry<String,Object> param, ValidationConfigModel validationConfig){
		String errorMsg = null;
		
		String paramName = param.getKey();
		Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateInteger() - " + paramName);

		// Only Long is accepted; Integer or a numeric String is rejected as not a long.
		if (!(paramValue instanceof Long)){
			errorMsg = getResource(IValidationConstants.KEY_NOT_A_LONG);
			return errorMsg;
		}

		long longValue = (Long)paramValue;
						
		// Now check min/max value constraints
		if (null != validationConfig.getMaximumValue()){
			// Bounds are truncated to long, so a configured max of 10.9 allows up to 10.
			long max = validationConfig.getMaximumValue().longValue();
			if (longValue > max){
				if (null != validationConfig.getMinimumValue()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_VALUE, 
							new Object[]{validationConfig.getMinimumValue(), 
									validationConfig.getMaximumValue()});
					
				} else {
					// Max only error
					errorMsg = getResource(IValidationConstants.KEY_MAX_VALUE, 
							new Object[]{validationConfig.getMaximumValue()});
				}
			}
		}
		
		if (null != validationConfig.getMinimumValue()){
			long min = validationConfig.getMinimumValue().longValue();
			if (longValue < min){
				if (null != validationConfig.getMaximumValue()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_VALUE, 
							new Object[]{validationConfig.getMinimumValue(), 
									validationConfig.getMaximumValue()});
					
				} else {
					// Min only error
					errorMsg = getResource(IValidationConstants.KEY_MIN_VALUE, 
							new Object[]{validationConfig.getMinimumValue()});
				}
			}
		}
		
		return errorMsg;
	}
	
	/**
	 * Validate a Float (Double) value against the supplied ValidationConfigModel configuration.
	 * 
	 * @param param The name/value parameter to validate.
	 * @param validationConfig The configuration populated from the supplied scenario XML.
	 */
	private String validateFloat(Map.Entry<String,Object> param, ValidationConfigModel validationConfig){
		String errorMsg = null;
		
		String paramName = param.getKey();
		Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateFloat() - " + paramName);

		// Only Double is accepted; a Float or Long value is rejected.
		if (!(paramValue instanceof Double)){
			errorMsg = getResource(IValidationConstants.KEY_NOT_A_DOUBLE);
			return errorMsg;
		}
		
		double doubleValue = (Double)paramValue;
						
		// Now check min/max value constraints
		if (null != validationConfig.getMaximumValue()){
			double max = validationConfig.getMaximumValue().doubleValue();
			if (doubleValue > max){
				if (null != validationConfig.getMinimumValue()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_VALUE, 
							new Object[]{validationConfig.getMinimumValue(), 
									validationConfig.getMaximumValue()});
					
				} else {
					// Max only error
					errorMsg = getResource(IValidationConstants.KEY_MAX_VALUE, 
							new Object[]{validationConfig.getMaximumValue()});
				}
			}
		}
		
		if (null != validationConfig.getMinimumValue()){
			double min = validationConfig.getMinimumValue().doubleValue();
			if (doubleValue < min){
				if (null != validationConfig.getMaximumValue()){
					// Range error
					errorMsg = getResource(IValidationConstants.KEY_RANGE_VALUE, 
							new Object[]{validationConfig.getMinimumValue(), 
									validationConfig.getMaximumValue()});
					
				} else {
					// Min only error
					errorMsg = getResource(IValidationConstants.KEY_MIN_VALUE, 
							new Object[]{validationConfig.getMinimumValue()});
				}
			}
		}
		
		return errorMsg;
	}
	/**
	 * Validate an enumeration value against the supplied ValidationConfigModel configuration.
	 * 
	 * @param param The name/value parameter to validate.
	 * @param validationConfig The configuration populated from the supplied scenario XML.
	 */
	private String validateEnumeration(Map.Entry<String,Object> param, ValidationConfigModel validationConfig){
		String errorMsg = null;
		
		String paramName = param.getKey();
		Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateEnumeration() - " + paramName);

		if (!(paramValue instanceof String)){
			errorMsg = getResource(IValidationConstants.KEY_NOT_A_STRING);
			return errorMsg;
		}
		
		String stringValue = (String)paramValue;
						
		// Now for the enumeration value checking
		Object[] enumValues = validationConfig.getEnumerationValues();
		// An enumeration with no listed values rejects every input with the missing constraints
		// message.
		if (null != enumValues && 0 != enumValues.length){
			
			int index = -1;
			boolean found = false;
			// errorMsg is always null here, so the loop ends only through the break on a match or
			// past the last value.
			while (null == errorMsg){
				++index;
				
				if (index >= enumValues.length){
					// This will terminate the while() loop
					break;
				}
				
				// Matching is exact and case-sensitive on the raw string; no trimming or case
				// change is applied for enumerations.
				if (null != enumValues[index] && enumValues[index].equals(stringValue)){
					found = true;		
					break;
				}
			}
			
			if (!found){
				errorMsg = getResource(IValidationConstants.KEY_ENUM_VALUE);
			}
		} else {
			errorMsg = getResource(IValidationConstants.KEY_ENUM_MISSING_CONSTRAINTS);
		}
		
		return errorMsg;
	}
	
	/**
	 * Validate a Boolean value against the supplied ValidationConfigModel configuration.
	 * 
	 * @param param The name/value parameter to validate.
	 * @param validationConfig The configuration populated from the supplied scenario XML.
	 */
	private String validateBoolean(Map.Entry<String,Object> param, ValidationConfigModel validationConfig){
		String errorMsg = null;
		
		String paramName = param.getKey();
		Object paramValue = param.getValue();

		if (LOGGER.debugEnabled()) LOGGER.debug("InputParamValidator.validateBoolean() - " + paramName);

		if (!(paramValue instanceof Boolean)){
			errorMsg = getResource(IValidationConstants.KEY_NOT_A_BOOLEAN);
			return errorMsg;
		}

		return errorMsg;
	}
	
	/**
	 * Localize and merge the resource with the supplied parameters.
	 * 
	 * @param key Key to lookup in the localization bundle.
	 * @param params The object array to insert into the main resource.
	 * @return The key's resource message merged with the params
	 * or key if the resource can't be found.
	 */
	private String getResource(String key, Object[] params){
		String base = getResource(key);
		String resource = base;
		try {
			// Substitutes the params into the message pattern; a malformed pattern falls back to
			// the unformatted text.
			resource = MessageFormat.format(base, params);
		} catch (IllegalArgumentException ile){
			LOGGER.warn("InputParamValidator.getResource() - "
					+ "IllegalArgumentException formatting message with key=\"" + key + "\". Detail: " + ile.getMessage());
		}
		return resource;
	}
	
	/**
	 * Localize the resource from a key.
	 * 
	 * @param key Key to lookup in the localization bundle.
	 * @return The key's resource message
	 * or key if the resource can't be found.
	 */
	private String getResource(String key){
		// The key doubles as the fallback, so a missing bundle entry yields the key text.
		return  I18N.getString(IValidationConstants.RESOURCE_BUNDLE, key, key);
	}
}
