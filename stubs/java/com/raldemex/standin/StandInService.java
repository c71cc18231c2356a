/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

/**
 * A built-in service of the stand-in, playing the part of monitors that a real correlator would run.
 */
public interface StandInService
{
	/**
	 * Offered each event that a client sends, before it is routed to receivers.
	 * @return true when this service took the event (it is then not routed).
	 */
	boolean onEvent(String eventText, String channel);
}
