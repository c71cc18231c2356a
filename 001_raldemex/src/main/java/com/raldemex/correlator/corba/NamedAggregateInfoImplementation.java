/*
 * Adds nothing to its parent: it builds the name, package and fully qualified name from the
 * StaxMap just as the base reader does, exposed through NamedAggregateInfo.
 */
package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedAggregateInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NamedAggregateInfoImplementation extends NameInfoImplementation implements
        NamedAggregateInfo {

    public NamedAggregateInfoImplementation(StaxMap map) throws XMLStreamException, EngineException {
        super(map);

    }

}
