/*
 * Extends the base name reader with a listener count parsed from the listeners property, and then
 * clears the package.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedJavaApplicationInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedJavaApplicationInfoImplementation extends NameInfoImplementation implements
        NamedJavaApplicationInfo {
    protected int m_numListeners;

    public NamedJavaApplicationInfoImplementation(StaxMap map) throws XMLStreamException,
            EngineException {
        super(map);
        try {
            m_numListeners = Integer.parseInt(map.getPropValue("listeners"));
        } catch (NumberFormatException e) {
            throw new EngineException("inspectEngine() failed: " + e.getMessage(), e);
        }

        // This runs after the base constructor, so getPackage returns an empty string. The fully
        // qualified name, already built from the namespace, keeps its prefix.
        m_package = new String("");

    }

    @Override
    public int getNumListeners() {
        return m_numListeners;
    }

}
