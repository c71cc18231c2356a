package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedTimerInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Implementation of the engine inspection interface class NamedTimerInfo.
 * 
 * @see NamedTimerInfo
 */

public class NamedTimerInfoImplementation extends NameInfoImplementation implements NamedTimerInfo {

    protected int m_numTimers;

    /**
     * Extract the named timer info object from the given XML top level node.
     * 
     * @param xmlTimerElement
     *            the XML node holding the timer properties
     * @throws XMLStreamException
     */
    public NamedTimerInfoImplementation(StaxMap xmlTimerElement) throws XMLStreamException,
            EngineException {
        super(xmlTimerElement);
        try {
            // A non-numeric "timers" value is rethrown as EngineException, so a constructed object
            // always holds a parsed count.
            m_numTimers = Integer.parseInt(xmlTimerElement.getPropValue("timers"));
        } catch (NumberFormatException e) {
            throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
        }
    }

    @Override
    public int getNumTimers() {
        return m_numTimers;
    }

}
