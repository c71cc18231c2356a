/*
 * Checked exception carrying only an optional message, with no cause or state.
 */
package com.raldemex.engine.beans.eventservice;

public class InvalidAcknowledgementParameterException extends Exception {
	
	public InvalidAcknowledgementParameterException(){
	}
	
	public InvalidAcknowledgementParameterException(String msg){
		super(msg);
	}
}
