/*
 * Checks text against a pattern for an optional minus sign followed by NaN, Infinity, or digits
 * with an optional fraction.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.internal.validation.ValidationConfigModel;

import java.text.ParseException;

import javax.swing.JLabel;

class FloatFormatter extends RegexFormatter {
	FloatFormatter(JLabel l, ValidationConfigModel vcm, JLabel wl,
			DisablableMultiLabelButton b) {
		super(
				"[-]?((NaN)|(Infinity)|(\\d+(\\.\\d*)?))", l, vcm, wl, b, 2); //$NON-NLS-1$
	}

	public Object stringToValue(String s) throws ParseException {
		// The cast assumes the superclass returns the checked text as a String.
		String strRet = (String) super.stringToValue(s);
		// Parse the already checked string a second time
		return super.stringToValue(strRet);
	}
}
