package com.raldemex.services.adbc.queryconfig;

import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.StartQuery;
import com.raldemex.services.adbc.query.NamedQuery;
import com.raldemex.services.adbc.query.Parameter;
import com.raldemex.services.adbc.query.ParameterData;
import com.raldemex.services.adbc.query.Query;
import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.ExternalEntityResolver;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Class to handle reading query configuration file and create Query objects from them
 */
public class DataPlayer {
	private static final Logger logger = Logger.getLogger(DataPlayer.class);

	private final static int DEFAULT_BATCHSIZE = 1000;
	private static final String PROP_DEFAULT_BATCHSIZE_FACTOR = StartQuery.class.getName() + ".defaultBatchSizeFactor";

	/**
	 * The data player version.
	 */
	public static final String VERSION = "1.0";
	private String version = VERSION;

	/**
	 * Header string written at the start of the query configurations XML
	 */
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<!DOCTYPE dataplayer SYSTEM \"http://www.dataplayer.example/dtd/dp.dtd\">\n" +
	"<!-- Raldemex Data Player Query Configurations File -->" +
	"\n\n";

	private String name;
	private static XStream xstream;
	private static int defaultBatchSize = DEFAULT_BATCHSIZE;

	static {
		String defaultBatchSizeProp = System.getProperty(PROP_DEFAULT_BATCHSIZE_FACTOR);
		if (defaultBatchSizeProp != null) {
			try {
				// A value that parses but is zero or negative is kept as is; getBatchSizeFromSpeed
				// then clamps every positive speed to a batch size of 1.
				defaultBatchSize = Integer.valueOf(defaultBatchSizeProp);
			} catch (NumberFormatException e) {
				// The static initializer only runs once per class loader, so a bad property value
				// is reported once and the built-in default of 1000 is used from then on.
				logger.warn("StartQuery.<init> - Invalid value for system property " + PROP_DEFAULT_BATCHSIZE_FACTOR + ".  Default " + DEFAULT_BATCHSIZE + " will be used.");
				defaultBatchSize = DEFAULT_BATCHSIZE;
			}
		}


		// override to produce CDATA
		xstream = new XStream(new XppDriver() {

			public HierarchicalStreamWriter createWriter(Writer out) {
				return new PrettyPrintWriter(out) {
					// Every text node is wrapped in CDATA, so query strings holding '<' or '&' are
					// written without escaping. A text containing "]]>" would end the section
					// early.
					protected void writeText(QuickWriter writer, String text) {
						writer.write("<![CDATA[");
						writer.write( text );
						writer.write( "]]>" );
					}
				};
			}
		});

		// With NO_REFERENCES, an object shared between two places in the list is written out
		// twice, never as a back-reference; a cyclic object graph therefore cannot be marshalled.
		xstream.setMode(XStream.NO_REFERENCES);
		// Security is set up first and then only types under com.raldemex.services.adbc are allowed,
		// together with the List and ArrayList aliases, so other classes named in the XML are
		// rejected during unmarshalling.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.raldemex.services.adbc.**" });
		xstream.alias("queryConfigs", java.util.List.class);
		xstream.alias("query", QueryObject.class);

		xstream.useAttributeFor(QueryObject.class, "name");
		xstream.useAttributeFor(DataPlayer.class, "version");

		xstream.alias("parameters", java.util.ArrayList.class);
		xstream.alias("parameter", Parameter.class);
		xstream.useAttributeFor(Parameter.class, "name");
		xstream.useAttributeFor(Parameter.class, "value");

		xstream.alias("parameterData", ParameterData.class);
		xstream.useAttributeFor(ParameterData.class, "name");
		xstream.useAttributeFor(ParameterData.class, "type");
		xstream.useAttributeFor(ParameterData.class, "description");
		xstream.useAttributeFor(ParameterData.class, "defaultValue");
		xstream.useAttributeFor(ParameterData.class, "value");

		xstream.registerConverter( new ReturnTypeEnumConverter() );

		// Classes named in the XML are loaded through this class's loader, not the thread context
		// loader.
		xstream.setClassLoader(DataPlayer.class.getClassLoader());
	}

	/**
	 * Input stream to QueryObject arraylist
	 * If there is an error in the input stream, an Exception is thrown.
	 * @param is input stream
	 * @return arraylist of QueryObject
	 * @exception Exception
	 */
	public static List<QueryObject> stream2QueryObjectList(InputStream is) throws Exception {
		return inputSource2QueryObjectList(new InputSource(is));
	}

	/**
	 * Input XML String to QueryObject arraylist
	 * If there is an error in the XML string, an Exception is thrown.
	 * @param xmlString XML string
	 * @return arraylist of QueryObject
	 * @exception Exception
	 */
	public static List<QueryObject> xmlString2QueryObjectList(String xmlString) throws Exception {
		return inputSource2QueryObjectList(new InputSource(new StringReader(xmlString)));
	}

	@SuppressWarnings("unchecked")
	private static List<QueryObject> inputSource2QueryObjectList(InputSource is) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not expand external entities
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		documentBuilder.setEntityResolver(new ExternalEntityResolver());

		Document document = documentBuilder.parse(is);

		// The cast assumes the root element is queryConfigs. Any other root either makes the cast
		// fail or gives a list whose elements are not QueryObjects.
		List<QueryObject> qObjList = (ArrayList<QueryObject>)xstream.unmarshal(new DomReader(document));
	 
		return qObjList;
	}

	/**
	 * Write QueryObjects to XML String
	 * @param list list of query objects
	 * @return String XML string representation of the query objects
	 * @throws IOException 
	 */
	public static String queryObjectList2XmlString(List<QueryObject> list) throws IOException {
		// The header adds a DOCTYPE line pointing at the DTD, so the output of this method can be
		// read back by inputSource2QueryObjectList.
		StringBuffer sb = new StringBuffer(XML_HEADER);
		sb.append(xstream.toXML(list));
		return sb.toString();
	}

	/**
	 * Create an IQuery object from the passed in QueryObject
	 * @param dataService IDataService object managing this query
	 * @param queryObject QueryObject
	 * @param username String username for database connection
	 * @param password String password for database connection
	 * @param speed double speed for playback, <=0 for as fast as possible
	 * @return the created IQuery, or null if dataService or queryObject is null
	 * @throws ADBCServiceException
	 */
	public static IQuery createQuery(IDataService dataService, QueryObject queryObject, String username, String password, double speed) throws ADBCServiceException {
		// A null result only means a null argument here; a database that fails to open throws
		// instead.
		if ((dataService == null) || (queryObject == null)) return null;
		// Now let's perform openDatabase
		long dbId = -1;
		try {
			dbId = dataService.openDatabase(queryObject.getServiceId(), queryObject.getDatabaseFullName(), username, password, new HashMap<String,String>());
		} catch (ADBCServiceException adbcEx) {
			logger.warn("DataPlayer.createQuery() - Exception in openDataqbase()", adbcEx);
			throw adbcEx;
		}

		// The value -1 is the result the open call gives for a failure that is reported without an
		// exception; it is turned into an exception here so callers never get a query with an
		// invalid database id.
		if (dbId == -1) {
			logger.warn("DataPlayer.createQuery() - openDatabase() returned -1 as dbId for " + queryObject.getDatabaseName());
			throw new ADBCServiceException("Error opening database - " + queryObject.getDatabaseName());			
		}

		IQuery adbcQuery = null;
		if (queryObject.isNamedQuery()) {
			adbcQuery = new NamedQuery(dataService, queryObject.getServiceId(), dbId, queryObject.getQueryName(), queryObject.getDescription(),
					queryObject.getParameters(), queryObject.getEventType(), queryObject.getTimeColumn(), QueryObject.getParameterMap(queryObject.getExtraParameters()));
		} else {
			adbcQuery = new Query(dataService, queryObject.getServiceId(), dbId, queryObject.getName(), queryObject.getDescription(),
					queryObject.getQueryString(), queryObject.getEventType(), queryObject.getTimeColumn(), QueryObject.getParameterMap(queryObject.getExtraParameters()));
			((Query)adbcQuery).setTransformName(queryObject.getTransform());
			((Query)adbcQuery).setTransformParameters(QueryObject.getParameterMap(queryObject.getTransformParameters()));
		}
		adbcQuery.setReturnType(queryObject.getReturnType());
		adbcQuery.setPlaySpeed(speed);

		return adbcQuery;
	}

	/**
	 * This method calculates the batchsize to request based on a default batchsize * speed,
	 * capped at the default batchsize and at least 1.
	 * @param speed
	 * @return long batchsize, or -1 if speed <= 0
	 */
	public static long getBatchSizeFromSpeed(double speed) {
		if (speed <= 0.0) return -1;

		// The product is cast to int, so fractions are truncated. With the default of 1000, a
		// speed of 0.5 gives 500, 2.5 is capped at 1000, and 0.0004 gives 0, which is then raised
		// to 1.
		int batchSize = (int)(defaultBatchSize * speed);
		long retBatchSize = batchSize < defaultBatchSize ? batchSize : defaultBatchSize;
		if (retBatchSize <= 0) retBatchSize = 1; 
		return retBatchSize;
	}
}
