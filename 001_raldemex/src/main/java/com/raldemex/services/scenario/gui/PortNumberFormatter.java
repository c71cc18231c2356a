package com.raldemex.services.scenario.gui;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.DefaultFormatter;

/**
 * The Class used to validate the PortNumber entry form.
 * Port numbers are only allowed to have 1-5 digits, ie.
 * between 0 and 99999.
 *
 * <p>If the expression matches the criteria, the button
 * is enabled.</p>
 *
 */
class PortNumberFormatter extends DefaultFormatter
{
    /** The regex pattern to be used */
    private Pattern p;

    /** Matches the regexp with the data to be checked */
    private Matcher m;
    
    /** Disablable button */
    private DisablableButton button;
    
    /** flag - does currently the field contain a valid input */
    private boolean bMatch = true;
    
    /**
     * Create a new formatter for the port number.
     */
    PortNumberFormatter(DisablableButton _button, JTextField field)
    {
        // Create the regex pattern
        p = Pattern.compile("\\d{1,5}");
        // The field argument is not stored.
        button = _button;

        setOverwriteMode(false);
    }
    
    /* (non-Javadoc)
     * @see javax.swing.text.DefaultFormatter#stringToValue(java.lang.String)
     */
    public Object stringToValue(String s) throws ParseException
    {
        // Runs on every conversion of the field text; matches requires the whole string to be 1 to
        // 5 digits, so "" and "123456" both fail.
        m = p.matcher(s);
        boolean bMatches = m.matches();
        
        // set button state only on changes
        if (bMatches != bMatch)
        {
            // Tracking the last state means the button is only touched when validity flips,
            // starting from valid.
            bMatch = bMatches;
            button.setState(bMatches);
        }
            
        // The text is passed on even when it does not match, so invalid input is still accepted as
        // the value.
        return super.stringToValue(s); 
    }
}
