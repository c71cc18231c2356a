/*
 * Sends an open-database request through the data service and blocks until the matching
 * acknowledgement arrives, turning it into a numeric database id. The constructor only stores the
 * connection details. getId opens a reply channel named after the service id plus ".Control",
 * sends the request tagged with a fresh message id, and waits for the ack. No connection or a
 * timeout yields -1, while an error reported in the reply is thrown as ADBCServiceException.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.Map;

/**
 * This class is used to send the OpenDatabase event and return the database-Id
 * 
 **/
public class OpenDatabase {
	private static final Logger logger = Logger.getLogger(OpenDatabase.class);
	private DataService dataService = null;
	private String serviceId = null;
	private String databaseName = null;
	private String userName = "";
	private String password = "";
	/**
	 * The constructor sets these to false and an empty string, and no method of this class changes
	 * them, so every request carries those values.
	 */
	private boolean uniqueConnection;
	private String autoCommit;
	private Map<String, String> extraParams;

	/**
	 * Constructor for the OpenDatabase Class
	 * 
	 * @param dataService
	 * @param serviceId
	 * @param databaseName
	 */
	public OpenDatabase(DataService dataService, String serviceId, String databaseName, String userName,
			String password, Map<String, String> extraParams) {
		// Asserts run only when enabled; otherwise a null service gets past here, and getId logs
		// the error and returns -1 through its null check.
		assert dataService != null;

		this.dataService = dataService;
		this.serviceId = serviceId;
		this.databaseName = databaseName;
		this.userName = userName;
		this.password = password;
		this.extraParams = extraParams;
		this.uniqueConnection = false;
		this.autoCommit = "";
	}

	/**
	 * This method sends the OPEN_DATABASE event and also wait till it receives
	 * DATABASE_OPERATION_ACK.
	 * 
	 * @return The id associated with the database, or -1 on time out or missing connection
	 * @throws ADBCServiceException
	 */
	public long getId() throws ADBCServiceException {

		if (dataService != null && dataService.isConnected()) {
			// The channel is opened before the request is sent, and the wait below listens on it
			// for the acknowledgement.
			IEventServiceChannel replyChannel = dataService.getEventService()
					.addChannel(serviceId + ".Control", null);
			try {
				// sendSynchronousEvent uses this id to pair the acknowledgement with this request.
				Long messageId = DataService.getNextMessageId();

				Event openDatabaseEvent = new Event(Constants.EVENTTYPE_OPEN_DATABASE);
				openDatabaseEvent.setField("messageId", messageId);
				openDatabaseEvent.setField("serviceId", serviceId);
				openDatabaseEvent.setField("databaseName", databaseName);
				openDatabaseEvent.setField("userName", userName);
				openDatabaseEvent.setField("password", password);
				openDatabaseEvent.setField("uniqueConnection", uniqueConnection);
				openDatabaseEvent.setField("autoCommit", autoCommit);
				openDatabaseEvent.setField("extraParams", extraParams);

				Event event = dataService.sendSynchronousEvent(openDatabaseEvent, messageId, replyChannel,
						Constants.EVENTTYPE_DATABASE_OPERATION_ACK);

				// A null reply means the synchronous wait ended without an acknowledgement.
				if (event == null) {
					logger.error("OpenDatabase.getId() - Time out waiting for the response for the OpenDatabase response");
					return -1;
				} else {
					String errorMessage = (String) dataService.getField("errorMessage", event, String.class);
					// Only an exact empty string counts as success; a null field is treated as an
					// error too, so the exception message can be null.
					if (errorMessage == null || !"".equals(errorMessage)) {
						logger.error("OpenDatabase.getId() - Error message from OpenDatabase() event: " + errorMessage);
						throw new ADBCServiceException(errorMessage);
					}
					// Else get the databaseId which is to be returned
					long retDatabaseId = (Long) dataService.getField("databaseId", event, Long.class);
					return retDatabaseId;
				}
			} finally {
				// Runs on every exit path, including the exception thrown above, so no reply
				// channel is left registered.
				dataService.getEventService().removeChannel(replyChannel.getName());
			}
		} else {
			logger.error("OpenDatabase.getId() - No connection to ADBC or correlator");
			return -1;
		}
	}
}
