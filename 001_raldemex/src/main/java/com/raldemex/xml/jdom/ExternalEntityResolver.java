package com.raldemex.xml.jdom;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity (e.g. a DTD) to an empty document, so that parsing never reads
 * files or the network.
 */
public class ExternalEntityResolver implements EntityResolver
{
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		// A new empty source each call, since a reader is read once.
		return new InputSource(new StringReader(""));
	}
}
