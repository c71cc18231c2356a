/*
 * Models one monitor instance inside a context, identified by an id, with its package and type
 * split from a fully qualified name. It can be built from an XML map or from known values.
 * getMembers asks the runtime for the instance's variables over HTTP, turns each one into a typed
 * member through MemberFactory and caches the list in members; hasMembers reuses that cache once
 * it exists.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

/**
 * Represents a Monitor.
 */
public class Monitor implements IMonitor
{
    private Context context;
    private int id;
    private String type;
    private String packageName;
    /**
     * Null until getMembers runs; after that it holds the list from the most recent call, and
     * hasMembers counts that list.
     */
    private List<IMember> members = null;

    /**
     * Constructs a {@link Monitor}.
     * @param context
     * @param mtMap
     * @throws XMLStreamException
     */
    public Monitor(Context context, StaxMap mtMap) throws XMLStreamException
    {
        this.context = context;
        parseMap(mtMap);
    }

    /**
     * Constructs a {@link Monitor} from a package, a type and an id.
     * @param context
     * @param packageName
     * @param type
     * @param id
     */
    public Monitor(Context context, String packageName, String type, int id)
    {
        this.context = context;
        this.packageName = packageName;
        this.type = type;
        this.id = id;
    }
    
    private void parseMap(StaxMap mtMap) throws XMLStreamException
    {
        // The "id" property must be a decimal integer, otherwise Integer.parseInt throws
        // NumberFormatException.
        id = Integer.parseInt(mtMap.getPropValue("id"));
        String monitorFqName = mtMap.getPropValue("type");
        // Util.PackageAndType splits the qualified "type" value into the package name and type
        // name that are kept in separate fields.
        final Util.PackageAndType pt = new Util.PackageAndType(monitorFqName);
        packageName = pt.getPackageName();
        type = pt.getTypeName();
    }
    

    public int getID() throws DebugException
    {
        return id;
    }

    public String getType() throws DebugException
    {
        return type;
    }
    
    public String getPackage() throws DebugException
    {
        return packageName;
    }


    public IDebugger getDebugger()
    {
        return context.getDebugger();
    }

    public boolean hasMembers() throws DebugException
    {
        // Only the first call contacts the runtime; later calls answer from the cached list, so
        // they do not reflect changes made after the last getMembers.
        if (members == null)
        {
            return getMembers().length > 0;
        }
        else
        {
            return members.size() > 0;
        }
    }

    public IMember[] getMembers() throws DebugException
    {
        Debugger debugger = (Debugger)getDebugger();
        // A new list replaces the cache on each call, so members from a previous call are
        // discarded, not merged.
        members = new LinkedList<IMember>();

        // The placeholders take the context id and this monitor's id; the trailing slash addresses
        // the whole instance rather than one variable.
        String uri = DebuggerURIConstants.getURL("/correlator/contexts/id:{0}/{1}/", 
                String.valueOf(this.context.getID()), "" + id);
        RaldemexResponse response = debugger.sendRequest(uri, HTTPClientConnector.Method.GET);
        try
        {
            StaxMap resMap = StaxReaderHelper.parseMap(response.getReader());
            StaxList variables = resMap.getList("mthread");
            final ListIterator<StaxNamedObject> iter = variables.getIterator();
            while (iter.hasNext())
            {
                final StaxNamedObject obj = iter.next();
                // Only children of the "mthread" list that are maps named "variable" become
                // members; all other children are skipped.
                if ("variable".equals(obj.getName()) && obj instanceof StaxMap)
                {
                    // Members created here carry this monitor, which MemberBase needs for the
                    // debugger lookup and the per-variable request path.
                    members.add(MemberFactory.getMemberFromMap((StaxMap)obj, this.context, this));
                }
            }
        }
        catch (XMLStreamException e)
        {
            throw new DebugException(e);
        }
        finally
        {
            response.close();
        }

        // The returned array is a separate snapshot; changing it does not touch the cached list.
        return members.toArray(new IMember[members.size()]);
    }
}
