/*
 * Describes the engine client bean to JavaBeans tools by listing six properties and their accessor
 * methods, and by supplying icons. Both methods read state that subclasses can change:
 * getPropertyDescriptors looks up accessors on beanClass, and getIcon loads whichever icon
 * filenames a subclass has set. Any icon field left null yields no icon of that kind.
 */
package com.raldemex.engine.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Beaninfo for the AbstractEngineClientBean.
 */
public class AbstractEngineClientBeanBeanInfo extends SimpleBeanInfo
{

    /**
     * Hook to allow subclasses to set the icon filenames. Protected access to
     * enable easier overriding.
     */
    protected String iconColor16x16Filename;
    /**
     * Like the colour 16x16 name, each of these stays null unless a subclass assigns it, and
     * getIcon then returns null for that size and style.
     */
    protected String iconColor32x32Filename;
    protected String iconMono16x16Filename;
    protected String iconMono32x32Filename;

    /**
     * All six descriptors resolve their getter and setter names against this class, so a subclass
     * may point it at its own bean class, which must still declare every named accessor.
     */
    protected Class<?> beanClass = AbstractEngineClientBean.class;


    public PropertyDescriptor[] getPropertyDescriptors()
    {
        // Each PropertyDescriptor constructor checks that the named methods exist on beanClass, so
        // one missing accessor aborts the whole list and goes to the catch below.
        try {

            // Name of the host where the engine is running
            PropertyDescriptor _host =
                new PropertyDescriptor("host", beanClass, "getHost",
                        "setHost");
            _host.setDisplayName("host");
            // Bound means tools expect a property change event whenever the value changes, so the
            // bean's setter must fire one.
            _host.setBound(true);
            _host.setShortDescription("Name of the host where the engine is running.");


            // Port where the engine is listening
            PropertyDescriptor _port =
                new PropertyDescriptor("port", beanClass, "getPort",
                        "setPort");
            _port.setDisplayName("port");
            _port.setBound(true);
            _port.setShortDescription("Port on which the engine is listening.");


            // Status of bean connection
            PropertyDescriptor _beanConnected =
                new PropertyDescriptor("beanConnected", beanClass, "isBeanConnected", null);
            _beanConnected.setDisplayName("beanConnected");
            _beanConnected.setBound(true);
            _beanConnected.setShortDescription("Status of the bean - connected, or not connected.");


            // Polling interval for the connection test
            PropertyDescriptor _connectionPollingInterval =
                new PropertyDescriptor("connectionPollingInterval", beanClass, "getConnectionPollingInterval",
                        "setConnectionPollingInterval");
            _connectionPollingInterval.setDisplayName("connectionPollingInterval");
            _connectionPollingInterval.setBound(true);
            _connectionPollingInterval.setShortDescription("Polling interval (in milliseconds) for the internal connection test thread.");


            // Verbose flag
            PropertyDescriptor _verbose =
                new PropertyDescriptor("verbose", beanClass, "getVerbose",
                        "setVerbose");
            _verbose.setDisplayName("verbose");
            _verbose.setBound(true);
            _verbose.setShortDescription("Control if the bean provides verbose output during operation.");


            // Applet pointer
            PropertyDescriptor _applet =
                new PropertyDescriptor("applet", beanClass, "getApplet",
                        "setApplet");
            _applet.setDisplayName("applet");
            // Unlike the other five properties, applet is not bound, so tools will not wait for
            // change events when it is set.
            _applet.setBound(false);
            _applet.setShortDescription("Reference to the applet in which the bean is being used - required to enable client library usage in an applet.");


            // Tools list the properties in this array's order.
            PropertyDescriptor[] pds = new PropertyDescriptor[] {_host,
                                                                _port,
                                                                _beanConnected,
                                                                _connectionPollingInterval,
                                                                _verbose,
                                                                _applet};
            return pds;
        }

        catch (IntrospectionException ex) {
            ex.printStackTrace();
            // Under the java.beans BeanInfo contract, null tells the Introspector to work out the
            // properties by automatic analysis instead.
            return null;
        }
    }


    public Image getIcon(int iconKind)
    {
        switch (iconKind) {
            case ICON_COLOR_16x16:
                // loadImage, inherited from SimpleBeanInfo, resolves the name as a resource
                // relative to this class and gives null if it cannot be loaded.
                return iconColor16x16Filename != null ?
                        loadImage(iconColor16x16Filename) : null;

            case ICON_COLOR_32x32:
                return iconColor32x32Filename != null ?
                        loadImage(iconColor32x32Filename) : null;

            case ICON_MONO_16x16:
                return iconMono16x16Filename != null ?
                        loadImage(iconMono16x16Filename) : null;

            case ICON_MONO_32x32:
                return iconMono32x32Filename != null ?
                        loadImage(iconMono32x32Filename) : null;

            // Any other iconKind value gets no icon.
            default:
                return null;

        }
    }
}
