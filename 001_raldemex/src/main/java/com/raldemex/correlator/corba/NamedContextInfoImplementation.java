/*
 * Extends the base name reader with two integer counts, sub-monitors and queue size, parsed from
 * the same StaxMap node during construction.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedContextInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedContextInfoImplementation extends NameInfoImplementation implements
        NamedContextInfo {
    protected int m_numSubMonitors;
    protected int m_QueueSize;

    public NamedContextInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {

        super(map);
        // If Integer.parseInt rejects either value, the result is an EngineException carrying the
        // parse message. If subMonitors fails, queueSize is never read.
        try {
            m_numSubMonitors = Integer.parseInt(map.getPropValue("subMonitors"));
            m_QueueSize = Integer.parseInt(map.getPropValue("queueSize"));
        } catch (NumberFormatException e) {
            throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
        }

    }

    @Override
    public int getNumSubMonitors() {
        return m_numSubMonitors;
    }

    @Override
    public int getQueueSize() {
        return m_QueueSize;
    }

}
