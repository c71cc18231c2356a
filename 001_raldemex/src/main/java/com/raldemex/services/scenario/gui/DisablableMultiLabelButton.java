package com.raldemex.services.scenario.gui;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * A push button that can be disabled when one or more associated text fields do not have valid content
 * Also writes out error conditions to configurable label
 */
class DisablableMultiLabelButton extends JButton 
{
	private Map<RegexFormatter, Boolean> fields = new HashMap<RegexFormatter, Boolean>();
	private Map<RegexFormatter, String> labels = new HashMap<RegexFormatter, String>();
	private JLabel displayLabel;
	private boolean bState;
	
	
	/**
	 * Construct with warning label to display on, say, failure
	 * @param warningsLabel Label where warnings are written one at a time
	 */
	DisablableMultiLabelButton(JLabel warningsLabel)
	{
		super();
		displayLabel = warningsLabel;
		bState = true;
	}
	
	//Reset the status of this button.  Does not clear the warning label or enable the button though.
	public void reset() 
	{
		// Called by buildForm before new formatters register, so entries from an earlier form do
		// not keep the button disabled.
		fields.clear();
		labels.clear();
		bState = true;
	}
	
	public void registerField(RegexFormatter r)
	{
		fields.put(r,new Boolean(true));
		labels.put(r,new String());
	}
	
	/**
	 * @return the state of the button
	 */
	public boolean getState()
	{
		return bState;
	}

	/**
	 * Turn button on and off according to aggregated state
	 * Also writes the first failing field's error to the warning label
	 * 
	 * @param bEnable
	 * @param r
	 */
	public void setState(boolean bEnable, RegexFormatter r)
	{
		// Updates from unregistered formatters leave the stored states untouched but still
		// recompute the aggregate.
		if (fields.get(r)!=null)
		{
			fields.put(r, new Boolean(bEnable));
			if (bEnable) 
			{
				labels.remove(r);
			}
		}
		
		// The button is enabled only if every registered field is valid; the scan stops at the
		// first invalid one, whose error is shown. HashMap order decides which one that is.
		Iterator<RegexFormatter> e = fields.keySet().iterator();
		// With no registered fields b stays true, so the button ends up enabled.
		Boolean b=true;
		RegexFormatter tempFormatter=null;
		while (e.hasNext())
		{
			tempFormatter = e.next();
			b = (Boolean)(fields.get(tempFormatter));
			if (!(b.booleanValue()))
			{
				labels.put(tempFormatter, tempFormatter.getErrorDescription());
				break;
			}
		}
		
		bState = b.booleanValue();
		if (!bState)
		{
			//don't disable button unless we have a bad value...
			displayLabel.setFont(new Font("System", Font.ITALIC,9));
			displayLabel.setForeground(Color.red);
			displayLabel.setText(tempFormatter.getFieldName()+" "+labels.get(tempFormatter));
		}
		else 
		{
			// A single space rather than an empty string keeps the label's height so the layout
			// does not shift.
			displayLabel.setText(" ");
		}
		setEnabled(b.booleanValue());
	}
	
}
