package com.raldemex.correlator.corba;

import com.raldemex.message.Message;

/** A simple storage buffer for pending messages.
 * 
 *
 */
public class SimpleMessageStore
{
	protected Message[]           m_qObjectTable;
	protected int                 m_head;
	protected int                 m_tail;
	protected int                 m_nItems;
	protected int                 m_capacity;
	protected int                 m_tableSize;
	/**
	 * m_nActive counts unfetched items; m_nItems - m_nActive counts fetched items still kept for
	 * replay.
	 */
	protected int                 m_nActive;
	protected int                 m_next;
	protected long                m_nextSeqnum;
	protected boolean             m_autoGC;
	protected boolean m_renumber;

	/**
	 * Creates a new <code>SimpleMessageStore</code> instance with the specified
	 * maximum capacity.
	 *
	 * @param initCap the maximum table size; 0 means unlimited.
	 * @param autoGC whether messages are discarded automatically once fetched.
	 * @param renumber whether stored messages are given new sequence numbers.
	 */
	public SimpleMessageStore (int initCap, boolean autoGC, boolean renumber)
	{
		m_head = m_tail = m_nItems = 0;
		m_autoGC = autoGC;
		m_renumber = renumber;
		
		/* The capacity is the maximum table size; 0 means unlimited */
		m_capacity = initCap;		
		m_nActive = m_next = 0;
		m_nextSeqnum = 1;

		// we still need a minimum table size...
		m_tableSize = 1;
		m_qObjectTable = new Message[m_tableSize];
	}
	
	public SimpleMessageStore ()
	{
		this(0, false, false);
	}

	public synchronized long getNextSeqnum()
	{
		return m_nextSeqnum;
	}
	
	/**
	 * Inserts items at the tail of the queue and
	 * notifies all threads waiting for items to arrive.
	 *
	 * @param message the items to insert.
	 * @return the number of items actually added to the queue
	 */

	public synchronized int put(Message ... message)
	{
		int nputs= message.length;
		int nActual= nputs;

		// Grows at >= rather than >, so when the table would be exactly full it is still doubled
		// if capacity allows, e.g. 3 items + 1 in a table of size 4 grows it to 8.
		if (m_nItems+nputs >= m_tableSize)
		{
            grow(m_nItems+nputs);
		}

		// Only true when grow() stopped at m_capacity; the extra messages are dropped, and the
		// return value tells the caller how many.
		if (m_nItems+nputs > m_tableSize)
		{
			/* We can't fit everything into the queue without exceeding the capacity */
			nActual= m_tableSize - m_nItems;
		}

		// nActual is either nputs (all payloads fit into queue)
		// or the number that will fit before we reach capacity

		for (int i= 0; i < nActual; i++)
		{
			m_qObjectTable[m_tail++]= message[i];
			
			if (m_tail == m_tableSize)
				m_tail= 0;
		}

		m_nItems += nActual;
		m_nActive += nActual;
		if (nActual > 0)
		{
			if (m_renumber)
			{
				// Keeps each message's span, e.g. seq 10..12 with m_nextSeqnum 5 becomes 5..7, and
				// m_nextSeqnum becomes 8.
				for (int i= 0; i < nActual; i++)
				{
					Message msg = message[i];
					long lastseq = msg.getLastSequenceNumber();
					long firstseq = msg.getFirstSequenceNumber();
					long diff = lastseq - firstseq;
					msg.setFirstSequenceNumber(m_nextSeqnum++);
					msg.setLastSequenceNumber(msg.getFirstSequenceNumber() + diff);
					m_nextSeqnum += diff;			
				}
			}
			else
			{
				// The next expected sequence number is just after the last message we put on the queue
				m_nextSeqnum = message[nActual - 1].getLastSequenceNumber() + 1;
			}
		}
		notifyAll();

		// caller must deal with errors if nActual < nputs

		return nActual;
	}


	/** Increases the table size. */
	protected void grow(int atLeastTo)
	{
		// With m_capacity 0 this never matches, so an unlimited store always grows.
		if (m_tableSize == m_capacity)
		{
			/* We've reached capacity */
			return;
		}
		
		int newTableSize= m_tableSize << 1; 
		
		/* Expand until we have sufficient space, doubling table size each time */
		while (newTableSize < atLeastTo)
		{
			newTableSize <<= 1;
		}
		
		/* If limited to a maximum size, make sure we don't go beyond that */
		if (m_capacity != 0 && newTableSize > m_capacity)
		{
			newTableSize= m_capacity;
		}
		
		Message[] newTable = new Message[newTableSize];	
		int i= 0;
		
		// When the table is completely full, m_tail == m_head and the wrapped branch copies every
		// slot.
		if (m_tail > m_head)
		{
			// no wrapping problem
			for (int index= m_head; index < m_tail; index++)
			{
				newTable[i++]= m_qObjectTable[index];
			}
		}
		else
		{
			// unroll the wrapped list

			for (int index= m_head; index < m_tableSize; index++)
			{
				newTable[i++]= m_qObjectTable[index];
			}
			
			for (int index= 0; index < m_tail; index++)
			{
				newTable[i++]= m_qObjectTable[index];
			}
		}
		
		m_head= 0;
		m_tail= m_nItems;
		// The fetched items stay in front of the unfetched ones, so m_next is set to m_nItems -
		// m_nActive.
		m_next= m_tail-m_nActive;
		
		m_tail %= newTableSize; // corrects the case where m_nItems = m_tableSize
		m_next %= newTableSize;// corrects the case where m_nActive = m_tableSize
		
		m_qObjectTable= newTable;
		m_tableSize= newTableSize;
	}

	/**
	 * Decreases the table size, halving it until the items
	 * fill at least half of the new table.
	 */
	 
	 /* Callers only shrink when the utilisation (m_nItems/m_tableSize) is
	  * at most 1/4.
	  */ 
	protected void shrink()
	{		
		if (m_tableSize == 1)
		{
			/* We've reached minimum size */
			return;
		}	
	
		// The loop halves the table while the items fill less than a quarter of it, e.g. 3 items
		// in 64 slots gives 8.
		int newTableSize= m_tableSize >> 1;
		
		/* Reduce until we have sufficient space, halving table size each time */
		while (m_nItems < newTableSize >> 1)
		{
			newTableSize >>= 1;
		}
		
		Message[] newTable = new Message[newTableSize];	
		
		int i= 0;
		
		// copy the data into the new array
		
		if (m_nItems > 0)
		{
			if (m_tail > m_head)
			{
				// no wrapping problem
				for (int index= m_head; index < m_tail; index++)
				{
					newTable[i++]= m_qObjectTable[index];
				}
			}
			else
			{
				// unroll the wrapped list
				for (int index= m_head; index < m_tableSize; index++)
				{
					newTable[i++]= m_qObjectTable[index];
				}
	
				for (int index= 0; index < m_tail; index++)
				{
					newTable[i++]= m_qObjectTable[index];
				}
			}
		}
		
		m_head= 0;
		m_tail= m_nItems;
		m_next= m_tail-m_nActive;
		
		m_tail%= newTableSize; // corrects the case where m_nItems = m_tableSize
		m_next%= newTableSize;// corrects the case where m_nActive = m_tableSize

		m_qObjectTable= newTable;
		m_tableSize= newTableSize;
	}


	/** Pick up, from the store, any messages we have not yet sent */
	public synchronized int get(final Message[] messageBatch, final int batchSize)
	{
		int nRead= 0;

		boolean interrupted = false;

		// block until there is something to be sent
		while (m_nActive == 0)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				// Note that we were interrupted and keep waiting
				interrupted = true;
			}
		}

		if (interrupted)
		{
			// reestablish interrupted status
			Thread.currentThread().interrupt();
		}


		// messageBatch must hold at least max(1, batchSize) entries; one item is always read even
		// if batchSize is 0.
		messageBatch[0] = m_qObjectTable[m_next++];
		++nRead;
		--m_nActive;

		if (m_next == m_tableSize)
			m_next= 0;

		do
		{
			if (nRead >= batchSize || m_nActive <= 0)
				break;

			messageBatch[nRead]= m_qObjectTable[m_next++];
			--m_nActive;
			++nRead;
			if (m_next == m_tableSize)
				m_next= 0;
		}
		while (true);

		// if no-one ever forgets messages, we need to remove
		// acknowledged ones in order to recover the memory
		if (m_autoGC && nRead > 0)
		{
			/* Throw away any acknowledged messages, stopping before
			 * we remove ones we're about to hand to the client.
			 */
			gc(messageBatch[0].getFirstSequenceNumber()-1);
			
			// and throw away the ones we've just sent
			forget(messageBatch[nRead-1].getLastSequenceNumber());
		}

		return nRead;
	}


	public synchronized void clear ()
	{
		// remove any acknowledged messages
		gc(-1);
		
		// drop references from unacked messages too,
		// not just the ones that were removed by gc().

		for (int i= 0; i < m_qObjectTable.length; i++)
			m_qObjectTable[i]= null;

		m_head= m_tail= m_next= m_nItems= m_nActive= 0;

		m_nextSeqnum= 1;
	}


	/**
	 * Replay already fetched messages newer than a given sequence number.
	 *
	 * @param messages an array to hold any replayed messages.
	 * @param nHandler the maximum number of messages that will fit in the array.
	 * @param newerThan only messages whose last sequence number is greater than this are replayed.
	 * @param lastReplayed if not null, an array of length 1 receiving the last replayed sequence number.
	 * @return the number of messages replayed.
	 */


	public synchronized int replay (Message[] messages, int nHandler,
										 long newerThan, long[]lastReplayed
										 )
	{
		if (lastReplayed != null && lastReplayed.length != 1)
		{
			throw new IllegalArgumentException("SimpleMessageStore.replay(): lastReplayed must be an array of length 1");
		}
		
		int nItems= 0;

		assert !m_autoGC;
		assert nHandler > 0;
		int i= m_head;
		
		// find the first object
		while (i != m_next
				&& m_qObjectTable[i].getLastSequenceNumber() <= newerThan)
		{
			++i;
			
			if (i == m_tableSize)
				i= 0;
		}

		// nothing to replay ?
		if (i == m_next)
			return 0;

		do
		{
			if (i == m_next)
				break;

			if (nItems >= nHandler)
				break;

			if (m_qObjectTable[i].getLastSequenceNumber() <= newerThan)
				break;
			
			messages[nItems++]= m_qObjectTable[i++];
			
			if (i == m_tableSize)
				i= 0;
		}
		while (true);
		
		if (lastReplayed != null)
		{
			// Reached only with nItems >= 1, because an empty result has already returned 0.
			lastReplayed[0] = messages[nItems - 1].getLastSequenceNumber();
		}
		
		return nItems;
	}


	/**
	 * Remove all fetched items up to the given sequence number from the queue,
	 * clearing their references.
	 *
	 * @param latestToDiscard the sequence number up to which items are removed.
	 * @return the number of items removed.
	 */


	public synchronized int gc (long latestToDiscard)
	{
		// find the first item to remove

		int nRemove= 0;
		if ((m_nItems - m_nActive) == 0)
		{
			// no throwable items
			return 0;
		}

		// Assumes fetched items are in increasing sequence order, so it stops at the first one
		// that must stay.
		if (m_qObjectTable[m_head].getLastSequenceNumber() > latestToDiscard)
		{
			// nothing to gc
			return 0;
		}

		// we know that the first one is discardable
		
		// so null it out to allow it to be garbage
		// collected, then advance the pointer
		
		m_qObjectTable[m_head++]= null;
		
		++nRemove;

		// wrap it round
		if (m_head == m_tableSize)
			m_head= 0;


		do
		{
			// check each item from m_head forwards
			
			if (m_head == m_next)
			{
				// reached the items not yet fetched
				break;
			}
			
			long lastseq= m_qObjectTable[m_head].getLastSequenceNumber();
			if (lastseq > latestToDiscard)
			{
				// found one we don't want to remove
				break;
			}
			
			// so null it out to allow it to be garbage
			// collected, then advance the pointer
			
			m_qObjectTable[m_head++]= null;
			
			++nRemove;

			// wrap it round
			if (m_head == m_tableSize)
				m_head= 0;

		}
		while (true);


		m_nItems -= nRemove;
		
		// Shrinks once at most a quarter of the table is in use, matching the precondition of
		// shrink().
		if (m_nItems <= (m_tableSize >> 2))
		{
			// reduce table capacity
			shrink();
		}

		return nRemove;
	}


	/**
	 * Forgetting items from the queue is the alternative to gc(long);
	 * unlike gc it does not clear the references.
	 *
	 * @param latestToForget the sequence number up to which items should be removed.
	 * @return the number of items forgotten.
	 */


	public synchronized int forget (long latestToForget)
	{
		// find the first item to remove

		int nRemove= 0;
		
		if ((m_nItems - m_nActive) == 0)
		{
			// no throwable items
			return 0;
		}

		if (m_qObjectTable[m_head].getLastSequenceNumber() > latestToForget)
		{
			// nothing to forget
			return 0;
		}

		// we know that the first one is discardable
		
		m_head++;
		
		++nRemove;

		// wrap it round
		if (m_head == m_tableSize)
			m_head= 0;


		do
		{
			// check each item from m_head forwards
			
			if (m_head == m_next)
			{
				// reached the items not yet fetched
				break;
			}
			
			long lastseq= m_qObjectTable[m_head].getLastSequenceNumber();
			
			if(lastseq > latestToForget)
			{
				// found one we don't want to remove
				break;
			}
			
			// remove
			m_head++;
			
			++nRemove;

			// wrap it round
			if (m_head == m_tableSize)
				m_head= 0;

		}while (true);

		m_nItems -= nRemove;

		if (m_nItems <= (m_tableSize >> 2))
		{
			// reduce table capacity
			shrink();
		}
		
		return nRemove;
	}


	/**
	 * Returns the number of items in the queue.
	 *
	 * @return the number of items in the queue.
	 */


	public int getTotalSize()
	{
		return m_nItems;
	}

	public int getActiveSize()
	{
		return m_nActive;
	}

	// getters and setters
	
	public synchronized void setAutoGC(boolean autoGC)
	{
		m_autoGC = autoGC;
	}

	public synchronized boolean isAutoGC()
	{
		return m_autoGC;
	}

	public synchronized void setRenumbering(boolean renumbering)
	{
		m_renumber = renumbering;
	}

	public synchronized boolean isRenumbering()
	{
		return m_renumber;
	}

	public synchronized void setNextSeqnum(long nextSeqnum)
	{
		m_nextSeqnum = nextSeqnum;
	}
}
