package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.internal.validation.ValidationConfigModel;
import com.raldemex.util.GUINumberHelper;

import java.awt.Color;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.text.DefaultFormatter;

/**
 * Formatter which validates its input against a regex pattern and,
 * optionally, against the constraints of a validation config model.
 * 
 */
class RegexFormatter extends DefaultFormatter
{
    /** The regex pattern to be used */
    private Pattern p;

    /** Matches the regexp with the data to be checked */
    protected Matcher m;

    /** Label of the field, coloured red on bad input */
    protected JLabel label;
    
    /** Warning label */
    protected JLabel warningLabel = null;
    
    /** ValidationConfig model */
    protected ValidationConfigModel vcm;

    /** Disablable button */
    protected DisablableMultiLabelButton acceptButton; 
    
    /** Message Strings. */
    protected String errorDescription = new String();
    
    /** Does this regex match and validate */
    protected boolean bMatches;
        
    /**
     * Create a new formatter for the supplied regex pattern.
     * 
     * @param flags regex compilation flags
     * @param s regex
     */
    RegexFormatter(String s, int flags)
    {
        // Insert mode lets users type freely instead of replacing characters in place.
        setOverwriteMode(false);
        // Create the regex pattern
        p = Pattern.compile(s, flags);
    }
    
    /**
     * @param s regex
     * @param l label
     * @param flags regex compilation flags
     */
    RegexFormatter(String s, JLabel l, int flags)
    {
        this(s, flags);
        label = l;
    }

    /**
     * Create a new formatter with constraint validation.
     * 
     * @param s regex
     * @param l label
     * @param _vcm validation config model
     * @param wl warninglabel
     * @param _acceptButton button enabled on valid input
     * @param flags regex compilation flags e.g. CASE_INSENSITIVE
     */
    RegexFormatter(String s, JLabel l, ValidationConfigModel _vcm, JLabel wl, DisablableMultiLabelButton _acceptButton, int flags)
    {
        this(s, l, flags);
        
        vcm = _vcm;
        warningLabel = wl;
        acceptButton = _acceptButton;
        
        // The formatter registers itself so the button can track this field along with others.
        _acceptButton.registerField(this);
    }
    
    /**
     * Create a new formatter for the supplied regex pattern.
     */
    RegexFormatter(String s, JLabel l, ValidationConfigModel _vcm, JLabel wl, DisablableMultiLabelButton _acceptButton)
    {
       this(s,l,_vcm,wl,_acceptButton,0);
    }

    
    /* (non-Javadoc)
     * @see javax.swing.text.DefaultFormatter#stringToValue(java.lang.String)
     */
    public Object stringToValue(String s) throws ParseException
    {
        if (p != null)
        {
            m = p.matcher(s);
            errorDescription="";

            // matches requires the entire text to fit the pattern, not just a part of it.
            if (m.matches())
            {
                // if a label has been provided, set the colour independant of validation outcome
                if (label != null)
                {
                    label.setForeground(Color.black);
                }

                // value conversion included validation check
                if (vcm == null || validateConstraints(s))
                {
                    //usually a dialog button
                    if (acceptButton!= null)
                    {
                       // This formatter is passed so the button can combine the state of all its
                       // registered fields.
                       acceptButton.setState(true,this);
                    }
                    bMatches = true;
                    return super.stringToValue(s);
                }
                else
                {
                    // bMatches stays true when only the constraints fail, so it reflects the regex
                    // match alone; the red label and disabled button still signal the failure.
                    bMatches = true;
                }
            }
            else
            {
                bMatches = false;
                errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageTypesDontMatch", new Object[0]);
            }
            if (label != null)
            {
                label.setForeground(Color.red);
            }
            if (acceptButton != null)
            {
                acceptButton.setState(false,this);
            }
            
            // Invalid text is still converted and returned, so no ParseException reaches the
            // field.
            return super.stringToValue(s);
        }
        // Without a pattern the text is returned unchanged and no label or button is touched.
        return s;
    }
    
    /**
     * Appends a message for each failed bound, so a string can report both too long and too short;
     * any type other than string, float or integer passes.
     */
    protected boolean validateConstraints(String s)
    {
        String type = vcm.getType();
        boolean bRet = true;
        
        try
        {
        	if(type.compareTo("string") == 0)
        	{
        		Integer nMax = vcm.getMaximumLength();
        		Integer nMin = vcm.getMinimumLength();
        		int nLength = s.length();
        		// Bounds are inclusive: with a maximum of 5, a length of 5 passes and 6 fails.
        		if( nMax != null && nMax < nLength )
        		{
        		    errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageInputToLong", new Object[]{nMax});
        			bRet = false;
        		}
        		if( nMin != null && nMin > nLength )
        		{
        			// formatted message
        		    errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageInputTooShort", new Object[]{nMin});
        			bRet = false;
        		}
        	}
        	else if(type.compareTo("float") == 0)
        	{
        		Number nMax = vcm.getMaximumValue();
        		Number nMin = vcm.getMinimumValue();
        		// Float bounds are narrowed to float before comparing against the parsed double,
        		// so values very close to a bound can compare differently.
        		double fValue = GUINumberHelper.parseNumber(s); //supports locales
        		if( nMax != null && nMax.floatValue() < fValue )
        		{
        			// formatted message
        		    errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageValueTooBig", new Object[]{nMax.floatValue()});
        			bRet = false;
        		}
        		if( nMin != null && nMin.floatValue() > fValue )
        		{
        			// formatted message
        			errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageValueTooSmall", new Object[]{nMin.floatValue()});
        			bRet = false;
        		}        		
        	}
        	else if(type.compareTo("integer") == 0)
        	{
        	    Number nMax = vcm.getMaximumValue();
        		Number nMin = vcm.getMinimumValue();
        		// Values outside the int range throw NumberFormatException and are reported as
        		// unparseable.
        		int nValue = Integer.valueOf(s);
        	    if( nMax != null && nMax.intValue() < nValue )
        		{
        			// formatted message
        		    errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageValueTooBig", new Object[]{nMax.intValue()});
        			bRet = false;
        		}
        		if( nMin != null && nMin.intValue() > nValue )
        		{
        			// formatted message
        			errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageValueTooSmall", new Object[]{nMin.intValue()});
        			bRet = false;
        		} 
        	}
        }
        catch (NumberFormatException nfe)
        {
            bRet = false;
            errorDescription += MainFrame.getResources().getString("RegexFormatter.errorMessageUnableToParse", new Object[0]);

        }
                
        return bRet;
    }
    
    /** 
     * Error description accessor
     */
    public String getErrorDescription()
    {
    	return errorDescription;
    }
    
    /**
     * Field label accessor.
     * @return the field name.
     *
     */
    public String getFieldName()
    {
    	// Throws NullPointerException when the formatter was built without a label.
    	return label.getText();
    }
}
