package com.raldemex.services.scenario.gui;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * A push button that can be disabled when associated text field does not have valid content
 * Also turns associated text field red
 */
class DisablableButton extends JButton 
{
	private JTextField displayLabel=null;
	
	DisablableButton(String s)
	{
		super(s);
	}
	
	public void setState(boolean bEnabled)
	{
		// Until a field is registered this does nothing, and the button's enabled state is left
		// unchanged too.
		if (displayLabel!=null)
		{
			setEnabled(bEnabled);
			if (bEnabled) 
			{
				displayLabel.setForeground(Color.black);
			}
			else
			{
				// Red text marks the registered field as holding an invalid value.
				displayLabel.setForeground(Color.red);
			}
		}
	}
	
	public void registerField(JTextField f)
	{
		displayLabel = f;
	}
}
