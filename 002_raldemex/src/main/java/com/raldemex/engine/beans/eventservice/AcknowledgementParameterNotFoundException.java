/*
 * Checked exception with an optional message and no cause or extra state.
 */
package com.raldemex.engine.beans.eventservice;

public class AcknowledgementParameterNotFoundException extends Exception {

	public AcknowledgementParameterNotFoundException(){
	}
	
	public AcknowledgementParameterNotFoundException(String msg){
		super(msg);
	}
}
