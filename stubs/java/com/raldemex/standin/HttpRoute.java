/*
 * Stand-in correlator (not part of the client library): a plain replacement for the event-processing
 * server, used to run and test the client library and the programs. See README.md.
 */
package com.raldemex.standin;

import java.util.Map;

/**
 * An HTTP handler of the stand-in for a family of paths.
 */
public interface HttpRoute
{
	/**
	 * @param method GET, PUT, POST or DELETE
	 * @param path the path of the request URI without the query
	 * @param query the decoded query parameters
	 * @return the reply, or null when the path is not this route's
	 */
	HttpReply handle(String method, String path, Map<String, String> query, byte[] body) throws Exception;
}
