package com.raldemex.xml.jdom;

import com.raldemex.util.Logger;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Builds JDOM documents from XML strings.
 */
public class JDOMUtilities
{
	private static final Logger LOGGER = Logger.getLogger(JDOMUtilities.class);

	private JDOMUtilities() {}

	/** @return the document, or null (logged) if the string is not well-formed XML */
	public static Document createDocumentFromXMLString(String xml)
	{
		// A new builder per call, so concurrent callers share no parser state.
		SAXBuilder builder = new SAXBuilder();
		// Keeps DOCTYPE references from being fetched from files or the network.
		builder.setEntityResolver(new ExternalEntityResolver());
		try
		{
			return builder.build(new StringReader(xml));
		}
		catch (JDOMException e)
		{
			LOGGER.warn("JDOMUtilities.createDocumentFromXMLString() - cannot parse XML: " + e.getMessage());
			return null;
		}
		catch (IOException e)
		{
			LOGGER.warn("JDOMUtilities.createDocumentFromXMLString() - cannot read XML: " + e.getMessage());
			return null;
		}
	}

	/** As createDocumentFromXMLString, one call at a time. */
	public static synchronized Document synchronizedCreateDocumentFromXMLString(String xml)
	{
		// Serializes on the class, also against other static synchronized methods here.
		return createDocumentFromXMLString(xml);
	}
}
