/*
 * Shared base for debugger members, keeping a member's name, context, monitor and an optional
 * value injected through setValue. Subclasses call getValue here first and only when it returns
 * null fetch the value from the runtime through getValueStringFromDebugger, which sends an HTTP
 * GET and reads the "value" property from the XML reply.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IValue;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;

import javax.xml.stream.XMLStreamException;

/**
 * Base class for all {@link IMember} implementations.
 * 
 */
abstract class MemberBase implements IMember
{
    protected String name;
    protected Context context;
    protected Monitor monitor;
    /**
     * Null unless setValue was called; a non-null value here makes subclasses skip the remote
     * fetch.
     */
    protected IValue setValue = null;
    
    /**
     * Constructor.
     * 
     * @param name
     * @param context
     * @param monitor
     */
    public MemberBase(String name, Context context, Monitor monitor)
    {
        this.name = name;
        this.context = context;
        this.monitor = monitor;
    }

    public String getName() throws DebugException
    {
        return name;
    }    

    public IDebugger getDebugger()
    {
        return monitor.getDebugger();
    }
    
    public void setValue(IValue referenceValue)
    {
        setValue = referenceValue; 
    }

    public IValue getValue() throws DebugException
    {
        return setValue;
    }
    
    protected String getValueStringFromDebugger() throws DebugException
    {
        // The cast relies on the monitor's debugger being the internal Debugger, the type that
        // provides sendRequest.
        Debugger debugger = (Debugger)getDebugger();
        // The placeholders take the context id, the monitor id and the member name in that order,
        // addressing one variable of one monitor instance.
        String uri = DebuggerURIConstants.getURL("/correlator/contexts/id:{0}/{1}/{2}", String.valueOf(context.getID()),  "" + monitor.getID(), name);
        RaldemexResponse response = debugger.sendRequest(uri, HTTPClientConnector.Method.GET);
        try
        {
            StaxMap map = StaxReaderHelper.parseMap(response.getReader());
            return map.getPropValue("value");
        }
        catch (XMLStreamException e)
        {
            throw new DebugException(e);
        }
        finally
        {
            // Closing in finally releases the response whether parsing succeeds or throws.
            response.close();
        }
    }
}
