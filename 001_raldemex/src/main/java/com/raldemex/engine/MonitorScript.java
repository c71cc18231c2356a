package com.raldemex.engine;

/**  A container for the text of a monitor script.
 *
 *   Multiple monitor definitions can be placed in a single script.
 */
public class MonitorScript {
	
	/** The text to inject */
	private String text;
	
	/** 
	 * Creates an empty monitor script.
	 */
	public MonitorScript() {
		this(null);
	}
	/**
	 * Creates a monitor script with the given text.
	 * @param monitorscript_text an EPL script; null is treated as an empty script.
	 */
	public MonitorScript(String monitorscript_text) {
		// A null argument becomes an empty string, so getText never returns null.
		if (monitorscript_text != null) {
			text = new String(monitorscript_text);
		}
		else {
			text = new String ("");
		}
	}
	
	
	public String getText(){ 
		return text;
	}
	
	/**  Returns the text of this script.
	 *
	 * @return the monitor text 
	 */
	@Override 
	public String toString(){ 
		return getText(); 
	} 
}
