package com.raldemex.correlator.corba;

import com.raldemex.engine.NameInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * The implementation of the {@link com.raldemex.engine.NameInfo} interface.
 * 
 */
public class NameInfoImplementation implements NameInfo
{
	
	/**
	 * The natural namespace separator character (currently '.')
	 * 
	 */
	protected static final char NAMESPACE_SEPARATOR = '.';
	
	/**
	 * the name
	 */
	protected String m_name;
	
	/**
	 * the package
	 */
	protected String m_package;

	/**
	 * the name including the package
	 */
	protected String m_fqName;

	/**
	 * construct this class from an Stax Map
	 * @param map the Stax Map to construct from
	 * @throws javax.xml.stream.XMLStreamException if reading from the Stax Map fails
	 */
	public NameInfoImplementation(final StaxMap map) throws XMLStreamException
	{
		m_name = null;
		m_package = null;
		m_fqName = null;
		
		m_name = map.getPropValue("name"); 
		
		try
		{
			// If reading the namespace fails for any reason, the package falls back to an empty
			// string.
			m_package = map.getPropValue("nameSpace"); 
		}
		catch (Exception e) 
		{
			// no usable namespace - fall back to an empty package name
			m_package = "";
		}
		
		m_fqName = makeFQName(m_package, m_name);
	}
	
	/**
	 * constructs a fully qualified name from the nameSpace and name
	 * @param nameSpace the NameSpace of this object
	 * @param name the name of the object
	 * @return a String representing the fully qualified name
	 */
	protected String makeFQName(final String nameSpace, final String name)
	{
		StringBuffer buffer  = new StringBuffer();
		
		// A null or empty namespace gives the bare name with no separator; for example "a" plus
		// "M" gives "a.M", and "" plus "M" gives "M".
		if (nameSpace != null)
		{
			if (nameSpace.length() > 0)
			{
				buffer.append(nameSpace);
				buffer.append(NAMESPACE_SEPARATOR);
			}
		}
		
		buffer.append(name);
		
		return buffer.toString();
	}
	
	/**
	 * Returns the Name of the Monitor.
	 * @return the Name of the Monitor - does not include the Namespace
	 */
	public String getName()
	{
		return m_name;
	}
				
	/**
	 * Returns the Namespace of the Monitor
	 * @return the Namespace of the Monitor - not the name
	 */
	public String getPackage()
	{
		return m_package;
	}

	/**
	 * Returns the fully qualified name of this entity
	 * @return the fully qualified name of this entity - namespace + name
	 */
	public String getFullyQualifiedName()
	{
		return m_fqName;
	}

}
