package com.raldemex.transport.rpc;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Acts as an exchange for inter-process communication.
 */
public class Exchange< ResponseType, ExceptionType extends Exception > {
	
	private ResponseType response = null;
	private ExceptionType exception = null;
	/**
	 * Starts with no permits, so waitForReply() blocks until one postResponse() call releases a
	 * permit.
	 */
	private Semaphore semaphore = new Semaphore(0); // Used to wait for the state to complete
    private String name; // Passed in name, only for debugging
	
	public Exchange(String name)
	{
		this.name = name;
	}
	
	/**
	 * Wait for the remote phase (i.e a Response to arrive)
	 * @return The ResponseType object sent from remote node
	 * @throws ExceptionType if an exception occured in the remote node
	 * @throws InterruptedException If the thread was interrupted
	 * @throws TimeoutException If the time-out period expired before a response was received
	 */
	ResponseType waitForReply(long timeOut) throws ExceptionType, InterruptedException, TimeoutException {
		
        // Times out after timeOut milliseconds; a late reply after that is stored but nobody reads
        // it.
        if(!semaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("Timed out when waiting for response from: "+name);
        }
        // A posted null response is treated as an exception, and if no exception was set either,
        // throwing null raises NullPointerException.
        if(response!=null) {
            return response;
        } else {
            throw exception;
        }
	}
	/*
	 * When request handled this is called setting the semaphore and allowing sender
	 * to read response
	 */
	void postResponse(ResponseType r) {
		// Set before release so the waiting thread sees the value once it acquires the permit.
		response = r;
		semaphore.release();
	}
	
	/*
     * This is called by anyone who wants to blow up the sender (like the Connection
     * Read job when the connection fails).
     */
    void postResponse(ExceptionType re) {
        exception = re;
        semaphore.release();
    }
}
