package com.raldemex.services.event.internal;

import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Logger;

/**
 * Ensures that a subscriber can block while waiting for a response
 * ResponseThread will call put() to set the response and unblock get()
 */
class Synchronizer
{
    /**
     * Set only by put(); get() returns it once ready is true, and cancel() releases its lock if a
     * response has already arrived.
     */
    private ResponseWrapper response;
    private boolean ready = false;
    private boolean timedout = false;

    protected static final Logger log = Logger.getLogger(Synchronizer.class);

    public Synchronizer ()
    {
    }

    /**
     * Returns false when get() has already timed out or cancel() ran first, so the caller still
     * owns the response and must dispose of it itself.
     */
    public synchronized boolean put (ResponseWrapper response)
    {
        if (timedout)
        {
            // Already timed out, the response is not accepted
            return false;
        }
        else
        {
            this.response = response;
            ready = true;
            // A single notify() is enough because only the thread in get() waits on this monitor.
            notify();
            return true;
        }
    }

    /**
     * Blocks until put() has been called or timeoutPeriod ms pass; after a timeout, any later
     * put() is refused.
     */
    public synchronized IResponseWrapper get (long timeoutPeriod) throws ResponseTimeoutException
    {
        // Shorten the remaining wait if the thread is interrupted, so that the total
        // wait stays within timeoutPeriod
        long sleepTime = timeoutPeriod;
        long startTime = System.currentTimeMillis();
        
        while (!ready)
        {
            try
            {
                // A timeoutPeriod of 0 means wait(0), which waits with no time limit until
                // notified.
                wait(sleepTime);
                // Any wake-up without a response counts as a timeout, including a spurious wake-up
                // before the period has elapsed.
                if (!ready)
                {
                    log.warn("Synchronizer.get() - Timed out");
                    timedout = true;
                    throw new ResponseTimeoutException("A response was not received within the timeout period.");
                }
            }
            catch (InterruptedException e)
            {
                // Work out how much time has elapsed
                long stopTime = System.currentTimeMillis();
                long timeRan = stopTime - startTime;
                // If the full period has already elapsed, sleepTime keeps its last value, so the
                // next wait can run past timeoutPeriod.
                if (timeRan < timeoutPeriod)
                {
                    sleepTime = timeoutPeriod - timeRan;
                }
            }
        }
        
        return response;
    }
    
    public synchronized void cancel ()
    {
        // Under this lock, either put() has already run and the response must be released here, or
        // it has not and timedout makes it refuse the response.
        if (!ready)
        {
            // Still waiting, refuse any later response
            this.timedout = true;
        }
        else
        {
            // Release any lock held by the response
            if (response != null)
            {
                response.releaseLock();
            }
        }
    }
}
