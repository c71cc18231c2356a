/*
 * Extends the base name reader with an event template count, parsed from the eventTemplates
 * property of the same StaxMap node.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedEventTypeInfoImplementation extends NameInfoImplementation implements
        NamedEventTypeInfo {
    protected int m_numEventTemplates;

    public NamedEventTypeInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {

        super(map);
        // Only NumberFormatException is turned into EngineException, so an XMLStreamException from
        // reading the property passes through unchanged.
        try {
            m_numEventTemplates = Integer.parseInt(map.getPropValue("eventTemplates"));
        } catch (NumberFormatException e) {
            throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
        }

    }

    @Override
    public int getNumEventTemplates() {
        return m_numEventTemplates;
    }

}
