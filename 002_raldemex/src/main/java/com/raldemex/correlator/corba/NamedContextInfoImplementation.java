package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedContextInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * The implementation of the {@link com.raldemex.engine.NamedContextInfo} interface.
 * 
 */
public class NamedContextInfoImplementation extends NameInfoImplementation implements NamedContextInfo
{

	/**
	 * the number of sub monitors associated with the parent context
	 */
	protected int				m_numSubMonitors;
	/**
	 * the size of the input queue of the parent context
	 */	
	protected int	m_QueueSize;
	
	/**
	 * Construct a NamedContextInfo from the Staxmap
	 * @param map the staxmap to construct from
	 * @throws javax.xml.stream.XMLStreamException if reading from the Staxmap fails
	 * @throws EngineException if the map is not properly formatted
	 */
	public NamedContextInfoImplementation(StaxMap map) throws XMLStreamException
			, EngineException
	{
		super(map);

		try
		{
			// Either value being absent or not an integer turns into an EngineException; the
			// message text names inspectEngine().
			m_numSubMonitors = Integer.parseInt(map.getPropValue("subMonitors"));
			m_QueueSize = Integer.parseInt(map.getPropValue("queueSize"));
		}
		catch(NumberFormatException e)
		{
			throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the number of sub monitors associated with this context.
	 * @return the number of sub monitors associated with this context
	 */
	public int getNumSubMonitors()
	{
		return m_numSubMonitors;
	}
	
	/**
	 * Returns the size of the context's input queue.
	 * @return the size of the context's input queue.
	 */
	public int getQueueSize()
	{
		return m_QueueSize;
	}
}
