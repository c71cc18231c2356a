package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedMonitorInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Implementation of the engine inspection interface class NamedMonitorInfo.
 * 
 * @see NamedMonitorInfo
 */
public class NamedMonitorInfoImplementation extends NameInfoImplementation implements
        NamedMonitorInfo {
    protected int m_numSubMonitors;

    /**
     * Extract the named monitor info object from the given XML top level node.
     * 
     * @param map
     *            the XML node holding the monitor properties
     * @throws XMLStreamException
     */
    public NamedMonitorInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
        super(map);
        try {
            // A non-numeric "subMonitors" value is rethrown as EngineException rather than leaving
            // the count at zero.
            m_numSubMonitors = Integer.parseInt(map.getPropValue("subMonitors"));
        } catch (NumberFormatException e) {
            throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
        }
    }

    /**
     * Return the number of child monitor instances.
     * 
     * @return int The number of child monitor instances.
     */
    @Override
    public int getNumSubMonitors() {
        return m_numSubMonitors;
    }

}
