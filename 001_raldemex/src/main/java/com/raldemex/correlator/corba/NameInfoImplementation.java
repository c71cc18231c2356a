/*
 * Reads a name and a namespace from a StaxMap node and joins them into a dotted fully qualified
 * name. All three values are set once in the constructor, and the getters only return them.
 */
package com.raldemex.correlator.corba;

import com.raldemex.engine.NameInfo;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

public class NameInfoImplementation implements NameInfo {
    protected static final char NAMESPACE_SEPARATOR = '.';
    protected String m_name = null;
    protected String m_package = null;
    protected String m_fqName = null;

    public NameInfoImplementation(StaxMap map) throws XMLStreamException {
        // Note: fqname is broken out into Name/Package in XML so treat as such
        m_name = map.getPropValue("name");
        // If reading nameSpace throws any Exception, the package becomes empty and construction
        // still succeeds. A failure reading name is not caught and propagates to the caller.
        try {
            m_package = map.getPropValue("nameSpace");
        } catch (Exception e) {
            m_package = "";
        }
        m_fqName = makeFQName(m_package, m_name);

    }

    protected String makeFQName(String nameSpace, String name) {
        StringBuffer buffer = new StringBuffer();

        // A null or empty namespace leaves the name alone, so ("", "Foo") gives "Foo", while
        // ("a.b", "Foo") gives "a.b.Foo".
        if (null != nameSpace && nameSpace.length() > 0) {
            buffer.append(nameSpace);
            buffer.append(NAMESPACE_SEPARATOR);
        }
        buffer.append(name);

        return buffer.toString();
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public String getPackage() {
        return m_package;
    }

    @Override
    public String getFullyQualifiedName() {
        return m_fqName;
    }

}
