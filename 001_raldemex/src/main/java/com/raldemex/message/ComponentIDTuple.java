package com.raldemex.message;

import com.raldemex.util.Counter;

/** ComponentIDTuple is a class which holds pairs of logical and physical IDs.
  * <p>Logical IDs are IDs of the type used between individual components. They are unique
  * within each context.
  * <p>Physical IDs are IDs which refer to contexts. They are determined uniquely on creation and 
  * independently of any other context.
*/
public class ComponentIDTuple 
{
	/**
	 * Both IDs default to 0; the demultiplexer's own tuple is 0/0.
	 */
	private long physicalID = 0;
	private long logicalID = 0;
	
	/** Constructor 
	 * 
	 * @param _physicalID 
	 * @param _logicalID  
	*/
	public ComponentIDTuple( long _physicalID, long _logicalID )
	{
		this.physicalID = _physicalID;
		this.logicalID = _logicalID;
	}
	
	/** Constructor 
	 * 
	 * @param _logicalID  
	 * 
	*/
	public ComponentIDTuple( long _logicalID )
	{
		this.physicalID = generatePhysicalID();
		this.logicalID = _logicalID;
	}
	
	private static long staticPhysicalId = 0;
	private static boolean physicalIdGenerated = false;
	/** 
	 * @return the physical ID shared by all components of this process
	*/
	public static long generatePhysicalID()
	{
		// The first call stores a counter UID and every later call returns it, so all tuples built
		// by the one-argument constructor share a physical ID. The check is not synchronized.
		if (!physicalIdGenerated)
		{
			/* As this is a static the first client requesting 
			 * this will generate it.
			 */
			staticPhysicalId = Counter.generateUID();
			physicalIdGenerated = true;
		}
		return staticPhysicalId;
	}
	
	/** 
	* @return the ComponentIDTuple as a formatted String
	*/
	public String toString()
	{
		// Formatted as "physical/logical", for example "42/7".
		return physicalID + "/" + logicalID;
	}
	
	/**
	 * @return the ComponentIDTuple's physical ID
	*/
	public long getPhysicalID() {
		return physicalID;
	}
	
	/**
	 * @return the ComponentIDTuple's logical ID
	*/
	public long getLogicalID() {
		return logicalID;
	}

	/** Tests another object for equality   
	 * 
	 * @param obj ...
	 * @return true if the <code>ComponentIDTuple</code>s are equal
	 */
	public boolean equals( Object obj )
	{
		if( !(obj instanceof ComponentIDTuple) ) return false;
		ComponentIDTuple o = (ComponentIDTuple)obj;
		// Two tuples are equal only when both the logical and the physical ID match.
		return ( o.logicalID == logicalID && o.physicalID == physicalID );
	}
		
	/** @return a Hashcode for the ComponentIDTuple */
	public int hashCode()
	{
		// XOR of the two Long hashes, so equal tuples always hash alike.
		return (new Long(logicalID)).hashCode() ^ (new Long(physicalID)).hashCode();
	}
}
