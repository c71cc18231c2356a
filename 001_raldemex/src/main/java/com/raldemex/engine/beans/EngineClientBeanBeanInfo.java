/*
 * Describes EngineClientBean to bean tools. getPropertyDescriptors builds sixteen
 * PropertyDescriptor objects against beanClass, naming the getter and setter of each property,
 * with null where a property has none. getIcon and getAdditionalBeanInfo supply icons and the
 * superclass's bean info. beanClass is the shared state all three methods read, so changing it
 * changes every lookup. Introspection failures print a stack trace and return null rather than
 * throwing.
 */
package com.raldemex.engine.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**  The BeanInfo class describing the EngineClientBean.
 *	This can be used by tools to provide a bean-specific view
 *	of the properties of the bean.  For further background,
 *	see the documentation for the java.beans.BeanInfo interface
 *	or java.beans.SimpleBeanInfo class from which this
 *	class extends.
 */
public
class EngineClientBeanBeanInfo extends SimpleBeanInfo {
	
	/** The bean class described */
	protected Class<?> beanClass = EngineClientBean.class;
	
	/**
	 * Filenames of the icons for the bean
	 */	 
	protected String iconColor16x16Filename;
	/**
	 * Like the 16x16 colour name above, these fields default to null, and getIcon returns null for
	 * any icon kind whose filename is still null.
	 */
	protected String iconColor32x32Filename;
	protected String iconMono16x16Filename;
	protected String iconMono32x32Filename;

	/** Get the property descriptors */
	@Override public PropertyDescriptor[] getPropertyDescriptors() {
	    // Every PropertyDescriptor constructor here throws IntrospectionException if a named
	    // method is missing from beanClass or has the wrong signature, so one bad method name
	    // makes the whole method return null.
	    try {
			
			// A null read method with a named write method makes this a write-only property.
			PropertyDescriptor _cancelDeleteFileRead = 
				new PropertyDescriptor("cancelDeleteFileRead",
				beanClass, null, "setCancelDeleteFileRead");
			_cancelDeleteFileRead.setDisplayName("cancelDeleteFileRead");
			_cancelDeleteFileRead.setShortDescription("Property that"
					+" can be used to terminate processing of names from file.");
			_cancelDeleteFileRead.setBound(false);
			
			// Both accessors are named, so tools can read and set it; setBound(true) only declares
			// that changes fire property-change events, and the bean itself must fire them.
			PropertyDescriptor _periodicDumpInterval = 
				new PropertyDescriptor("periodicDumpInterval",
				beanClass, "getPeriodicDumpInterval", "setPeriodicDumpInterval");
			_periodicDumpInterval.setDisplayName("periodicDumpInterval");
			_periodicDumpInterval.setShortDescription("Property that"
					+" is use to specify the delay (in milliseconds) between"
					+" periodically requesting the Engine to dump state to file.");
			_periodicDumpInterval.setBound(true);
			
			// A null write method makes this a read-only property.
			PropertyDescriptor _periodicDumpFilename = 
				new PropertyDescriptor("periodicDumpFilename",
				beanClass, "getPeriodicDumpFilename", null);
			_periodicDumpFilename.setDisplayName("periodicDumpFilename");
			_periodicDumpFilename.setShortDescription("Property that"
					+" is use to retrieve the filename the Engine has been"
					+" set to periodically dump state to.");
			_periodicDumpFilename.setBound(false);
			
			PropertyDescriptor _periodicDumpThreadRunning = 
				new PropertyDescriptor("periodicDumpThreadRunning",
				beanClass, "isPeriodicDumpThreadRunning", null);
			_periodicDumpThreadRunning.setDisplayName("periodicDumpThreadRunning");
			_periodicDumpThreadRunning.setShortDescription("The flag"
					+" to indicate if the background periodic state dump"
					+" thread is running.");
			_periodicDumpThreadRunning.setBound(false);
			
			// Write-only, like cancelDeleteFileRead above.
			PropertyDescriptor _cancelInjectFileRead = 
				new PropertyDescriptor("cancelInjectFileRead",
				beanClass, null, "setCancelInjectFileRead");
			_cancelInjectFileRead.setDisplayName("cancelInjectFileRead");
			_cancelInjectFileRead.setShortDescription("Property that"
					+" can be used to terminate processing of MonitorScript from file.");
			_cancelInjectFileRead.setBound(false);
			
			PropertyDescriptor _engineInfo = 
				new PropertyDescriptor("engineInfo",
				beanClass, "getEngineInfo", null);
			_engineInfo.setDisplayName("engineInfo");
			_engineInfo.setShortDescription("Property that is"
					+" populated by the background polling thread with"
					+" information about the contents of the Engine - the"
					+" data returned is the last known value from the"
					+" cache.");
			_engineInfo.setBound(true);
			
			// Unlike engineInfo, whose value is the cached copy from the polling thread, this
			// property is described as fetched at call time; setBound is not called for it.
			PropertyDescriptor _remoteEngineInfo = 
				new PropertyDescriptor("remoteEngineInfo",
				beanClass, "getRemoteEngineInfo", null);
			_remoteEngineInfo.setDisplayName("remoteEngineInfo");
			_remoteEngineInfo.setShortDescription("Property that is"
					+" populated at the time of the call with"
					+" information about the current contents of the Engine.");
			
			PropertyDescriptor _inspectPollingInterval = 
				new PropertyDescriptor("inspectPollingInterval",
				beanClass, "getInspectPollingInterval", "setInspectPollingInterval");
			_inspectPollingInterval.setDisplayName("inspectPollingInterval");
			_inspectPollingInterval.setBound(true);
			_inspectPollingInterval.setShortDescription("The period"
					+" (in milliseconds) that the background thread shall sleep between polling"
					+" for new information.");
			
			// Both method names are null, so this descriptor only names and describes the events
			// property and declares it bound; tools get no accessor for it.
			PropertyDescriptor _events = 
				new PropertyDescriptor("events", beanClass, null, null);				
			_events.setDisplayName("events");
			_events.setShortDescription("The most recently received array of"
					+" EngineEvent objects.");
			_events.setBound(true);
			
			PropertyDescriptor _channels = 
				new PropertyDescriptor("channels", 
				beanClass, "getChannels", "setChannels");
			_channels.setDisplayName("channels");
			_channels.setShortDescription("The set of channels on which the"
					+" correlator will send events.");
			_channels.setBound(true);
			
			// Both accessors named; the boolean getter follows the "is" prefix convention.
			PropertyDescriptor _receiveEnabled = 
				new PropertyDescriptor("receiveEnabled",
				beanClass, "isReceiveEnabled", "setReceiveEnabled");
			_receiveEnabled.setDisplayName("receiveEnabled");
			_receiveEnabled.setShortDescription("The flag to"
					+" indicate if the bean is intended to be atteched to the server to receive events.");
			_receiveEnabled.setBound(true);
			
			PropertyDescriptor _receiverConnected = 
				new PropertyDescriptor("receiverConnected",
				beanClass, "isReceiverConnected", null);
			_receiverConnected.setDisplayName("receiverConnected");
			_receiverConnected.setShortDescription("The flag to indicate"
					+" if the bean is successfully attached to the server to"
					+" receive events.");
			_receiverConnected.setBound(true);
			
			// Write-only, like the other two cancel properties.
			PropertyDescriptor _cancelSendFileRead = 
				new PropertyDescriptor("cancelSendFileRead",
				beanClass, null, "setCancelSendFileRead");
			_cancelSendFileRead.setDisplayName("cancelSendFileRead");
			_cancelSendFileRead.setShortDescription("Property that"
					+" can be used to terminate processing of events from file.");
			_cancelSendFileRead.setBound(false);
			
			PropertyDescriptor _statusPollingInterval = 
				new PropertyDescriptor("statusPollingInterval",
				beanClass, "getStatusPollingInterval", "setStatusPollingInterval");
			_statusPollingInterval.setDisplayName("statusPollingInterval");
			_statusPollingInterval.setBound(true);
			_statusPollingInterval.setShortDescription("The period"
					+" (in milliseconds) that the background thread shall sleep between polling"
					+" for new status information.");

			PropertyDescriptor _remoteStatus = 
				new PropertyDescriptor("remoteStatus",
				beanClass, "getRemoteStatus", null);
			_remoteStatus.setDisplayName("remoteStatus");
			_remoteStatus.setShortDescription("The status"
					+" of an Engine as obtained directly from a remote"
					+" Engine, rather than simply a locally stored value..");
			_remoteStatus.setBound(false);
			
			PropertyDescriptor _status = 
				new PropertyDescriptor("status", beanClass, "getStatus", null);
			_status.setDisplayName("status");
			_status.setShortDescription("The most recently received"
					+" EngineStatus object, as obtained by a background thread.");
			_status.setBound(true);
			
			// The array order is the order in which tools receive the properties; the trailing
			// comma after _status is legal Java.
			PropertyDescriptor[] pds = new PropertyDescriptor[] {
				_cancelDeleteFileRead,
				_periodicDumpInterval,
				_periodicDumpFilename,
				_periodicDumpThreadRunning,
				_cancelInjectFileRead,
				_engineInfo,
				_remoteEngineInfo,
				_inspectPollingInterval,
				_events,
				_channels,
				_receiveEnabled,
				_receiverConnected,
				_cancelSendFileRead,
				_statusPollingInterval,
				_remoteStatus,
				_status,
			};
			
			return pds;

		} catch (IntrospectionException ex) {
			// Returning null from getPropertyDescriptors tells the Introspector to fall back to
			// its own reflection-based analysis of the bean.
			ex.printStackTrace();
			return null;
		}
	}

	@Override public Image getIcon(int iconKind) {
		// Each of the four BeanInfo icon constants maps to its own filename field. For example,
		// ICON_MONO_32x32 with iconMono32x32Filename still null returns null, while a set name is
		// passed to loadImage, which loads the image as a resource relative to this class.
		switch (iconKind) {
		case BeanInfo.ICON_COLOR_16x16:
			return iconColor16x16Filename != null? loadImage(iconColor16x16Filename) : null;
		case BeanInfo.ICON_COLOR_32x32:
			return iconColor32x32Filename != null? loadImage(iconColor32x32Filename) : null;
		case BeanInfo.ICON_MONO_16x16:
			return iconMono16x16Filename != null? loadImage(iconMono16x16Filename) : null;
		case BeanInfo.ICON_MONO_32x32:
			return iconMono32x32Filename != null? loadImage(iconMono32x32Filename) : null;
		default:
			// Any other iconKind value leaves the switch and ends in the null return below.
			break;
		}
		return null;
	}
	
	/** Include details of the superclass as part of this introspection / documentation */
	@Override public BeanInfo[] getAdditionalBeanInfo() {
		
		// The superclass of EngineClientBean is introspected separately, so its properties appear
		// alongside the ones declared above.
		Class<?> superclass = beanClass.getSuperclass();
		
		try {
			
			// Introspector.getBeanInfo analyses the superclass, using its own BeanInfo class if
			// one exists.
			BeanInfo superBeanInfo = Introspector.getBeanInfo(superclass);
			
			// A one-element array: tools merge this superclass info with this class's descriptors.
			return new BeanInfo[] {superBeanInfo};
		} catch (IntrospectionException ex) {
			ex.printStackTrace();
			// On failure no additional bean info is offered, so only the properties listed above
			// are described.
			return null;
		}
	}
}
