package com.raldemex.services.event.internal;

import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Logger;

/**
 * For internal use only
 * 
 * This class is used to manage and receive responses to requests on the server. 
 */
class Synchronizer
{
    private ResponseWrapper response;
    
    private boolean ready = false;
  
    private boolean timedout = false;
    
    protected final static Logger log = Logger.getLogger(Synchronizer.class);

    public Synchronizer()
    {
    }

		public synchronized boolean put(ResponseWrapper response)
		{
			assert (response != null);
    	// A Synchronizer accepts only one response; re-putting the same wrapper is allowed.
    	assert (this.response==null || this.response == response);
    	
      if (this.timedout)
      {
      	// the requesting thread has already timed out and could be waiting
      	// to retrieve a subsequent response lock. Thus if we release
      	// that lock now, we may release their response lock for a 
      	// subsequent request/response too early.
      	return false;
      }

			this.response=response;
			
			ready = true;
			// notify, not notifyAll: there is only one requesting thread for each Synchronizer.
			notify();
			return true;
		}

    public synchronized IResponseWrapper get(long timeoutPeriod) throws ResponseTimeoutException
    {
    		long sleepTime = timeoutPeriod;
				long startTime = System.currentTimeMillis();
        while (ready == false) 
        {
            try
            {
                // A timeout of 0 waits with no limit. Any wakeup without ready, including a
                // spurious one or a cancel, is treated as a timeout.
                wait(sleepTime);
    						if (!ready){
    							this.timedout = true;
    							throw new ResponseTimeoutException("A response was not received within the timeout period (waited for "+(System.currentTimeMillis()-startTime)+"ms)");
    						}
            }
            catch (InterruptedException ie)
            {
            	long stopTime = System.currentTimeMillis();
            	long timeRan = stopTime-startTime;
            	if (timeRan < timeoutPeriod) 
            	{
            		// After an interrupt the wait continues for the time left. For example, with a
            		// 5000 ms timeout interrupted at 1200 ms, it waits 3800 ms more.
            		sleepTime = timeoutPeriod - timeRan;
            	}
            }
        }
        return response;

    }

		public synchronized void cancel()
		{
      if (!ready)
      {
        // Marking the request as timed out makes the woken get() throw, and makes any later put
        // return false.
        this.timedout = true; // The response is not ready 
      }
      else if(response!=null)
			{
				 // if the requesting thread has already timed out and is still
				 // waiting for the lock
         response.releaseLock();
			}
			notify();
		}
    
}
