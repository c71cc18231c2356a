/*
 * Describes where and why execution is suspended: always the cause, and for every cause except
 * REQUEST also the context, monitor instance, owner, action, file and line. It is built either
 * from explicit values or from an XML map, in which case parseMap reads the details and creates
 * fresh Context and Monitor objects from the ids and names in the reply.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.xml.stax.StaxMap;

import javax.xml.stream.XMLStreamException;

/**
 * Representation of {@link IRuntimeLocation}.
 */
public class RuntimeLocation implements IRuntimeLocation
{
    private SuspensionCause cause;
    private IDebugger debugger;
    private String actionName;
    private String filename;
    /**
     * Stays -1 when the location was parsed for a REQUEST suspension, because no line is read in
     * that case.
     */
    private int lineNumber = -1;
    private String packageName;
    private String ownerName;
    private Context context;
    private Monitor monitor;
    
    /**
     * Constructs a {@link RuntimeLocation}.
     * @param debugger
     * @param context
     * @param monitor
     * @param packageName
     * @param ownerName
     * @param actionName
     * @param fileName
     * @param line
     * @param cause
     */
    public RuntimeLocation(IDebugger debugger, Context context, Monitor monitor,String packageName, String ownerName, String actionName,
            String fileName, int line, SuspensionCause cause)
    {
        this.debugger = debugger;
        this.context = context;
        this.monitor = monitor;
        this.packageName = packageName;
        this.ownerName = ownerName;
        this.actionName = actionName;
        this.filename = fileName;
        this.lineNumber = line;
        this.cause = cause;
    }

    /**
     * Constructs a {@link RuntimeLocation}.
     * @param debugger
     * @param map
     * @throws XMLStreamException
     */
    public RuntimeLocation(Debugger debugger, StaxMap map) throws XMLStreamException
    {
        this.debugger = debugger;
        parseMap(map);
    }

    private void parseMap(StaxMap rootMap) throws XMLStreamException
    {
        StaxMap map = rootMap;
        try
        {
            // The details may be nested in a "contextprogress" child
            map = rootMap.getMap("contextprogress");
        }
        catch (XMLStreamException e)
        {
            // If no such child, read the details off rootMap instead
        }

        String causeStr = map.getPropValue("reason");

        // The "reason" text is upper-cased to match a SuspensionCause constant, for example
        // "request" gives REQUEST; a name with no matching constant makes Enum.valueOf throw
        // IllegalArgumentException.
        cause = Enum.valueOf(SuspensionCause.class, causeStr.toUpperCase());

        // A REQUEST suspension carries no position, so context, monitor, owner, action and
        // filename remain null and lineNumber keeps -1.
        if (cause != SuspensionCause.REQUEST)
        {
            // Each numeric property must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException, which is not wrapped.
            int contextId = Integer.parseInt(map.getPropValue("contextid"));
            int monitorInstanceId = Integer.parseInt(map.getPropValue("instance"));
            String contextName = map.getPropValue("context");
            String monitorFQName = map.getPropValue("monitor");
            ownerName = map.getPropValue("owner");
            actionName = map.getPropValue("action");
            filename = map.getPropValue("filename");
            lineNumber = Integer.parseInt(map.getPropValue("line"));
            
            // The monitor's qualified name is split into package and type, the same way
            // Monitor.parseMap splits its own map.
            final Util.PackageAndType pt = new Util.PackageAndType(monitorFQName);
            
            // The context is built first because the Monitor constructor takes it; both are new
            // objects made from the reply, not looked up from existing ones.
            context = new Context(this.debugger,contextName,contextId);
            monitor = new Monitor(context,pt.getPackageName(), pt.getTypeName(),monitorInstanceId);
        }
    }
    
    public IContext getContext()
    {
        return context;
    }

    public IMonitor getMonitor()
    {
        return monitor;
    }


    public String getActionName()
    {
        return actionName;
    }

    public String getFileName()
    {
        return filename;
    }

    public int getLineNumber()
    {
        return lineNumber;
    }

    public String getOwnerName() throws DebugException {
        return ownerName;
    }

    public SuspensionCause getCause()
    {
        return cause;
    }

}
