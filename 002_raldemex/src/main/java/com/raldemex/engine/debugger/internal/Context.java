/*
 * Represents one correlator context in the debug model, built either from a StaxMap or from a bare
 * name and id. Parsing the map reads the name and id and builds a Monitor for each "mthread"
 * entry, keyed by monitor ID. Suspend, resume, step and the matching can* queries are handed to
 * the owning Debugger, whose suspend, resume and step calls take no context argument. Stack frames
 * are fetched anew from the correlator on every call, including the calls made by getTopStackFrame
 * and hasStackFrames.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class Context implements IContext {

    /**
     * Both constructors cast to Debugger, so any other IDebugger implementation causes a
     * ClassCastException.
     */
    private Debugger debugger;
    private String name;
    private int id;
    /**
     * Keyed by monitor ID, so a later mthread with the same ID replaces an earlier one.
     */
    private Map<Integer, IMonitor> monitors = new HashMap<Integer, IMonitor>();

    public Context(final IDebugger debugger, StaxMap map)
            throws XMLStreamException, DebugException {
        this.debugger = (Debugger) debugger;
        parseContext(map);
    }

    /**
     * Leaves the monitors map empty, so getMonitor returns null for every id on such a context.
     */
    public Context(final IDebugger debugger, String name, int id) {
        this.debugger = (Debugger) debugger;
        this.name = name;
        this.id = id;
    }

    private void parseContext(StaxMap map) throws XMLStreamException,
            DebugException {
        name = map.getPropValue("context");
        // "contextid" must be an integer, or parseInt throws NumberFormatException.
        id = Integer.parseInt(map.getPropValue("contextid"));

        StaxList mts = map.getList("mthreads");
        // Replaces the map so that parsing never keeps monitors from an earlier state.
        monitors = new HashMap<Integer, IMonitor>();
        for (ListIterator<StaxNamedObject> iter = mts.getIterator(); iter.hasNext();) {
            StaxNamedObject obj = iter.next();

            // Only maps named "mthread" become monitors; all other entries are ignored.
            if (obj instanceof StaxMap) {
                if ("mthread".equals(obj.getName())) {
                    StaxMap mtMap = (StaxMap) obj;
                    IMonitor monitor = new Monitor(this, mtMap);
                    monitors.put(new Integer(monitor.getID()), monitor);
                }
            }
        }
    }

    @Override
    public IDebugger getDebugger() {
        return debugger;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public IMonitor getMonitor(int id) throws DebugException {
        return monitors.get(new Integer(id));
    }

    @Override
    public IMonitor[] getMonitors() throws DebugException {
        Collection<IMonitor> values = monitors.values();
        // The order follows the HashMap, not the order the correlator sent.
        return values.toArray(new IMonitor[values.size()]);
    }

    public boolean canResume() throws DebugException {
        return debugger.canResume();
    }

    @Override
    public boolean canSuspend() throws DebugException {
        return debugger.canSuspend();
    }

    @Override
    public boolean isSuspended() throws DebugException {
        // Suspension is asked of the debugger for this particular context.
        return debugger.isContextSuspended(this);
    }

    @Override
    public void suspend() throws DebugException {
        debugger.suspend();
    }

    @Override
    public void resume() throws DebugException {
        debugger.resume();
    }

    @Override
    public boolean canStepInto() throws DebugException {
        return debugger.canStepInto();
    }

    @Override
    public boolean canStepOver() throws DebugException {
        return debugger.canStepOver();
    }

    @Override
    public boolean canStepReturn() throws DebugException {
        return debugger.canStepReturn();
    }

    @Override
    public void stepInto() throws DebugException {
        debugger.stepInto();
    }

    @Override
    public void stepOver() throws DebugException {
        debugger.stepOver();
    }

    @Override
    public void stepReturn() throws DebugException {
        debugger.stepReturn();
    }

    @Override
    public IStackFrame[] getStackFrames() throws DebugException {

        // The context id is substituted into the stack URL template.
        RaldemexResponse response = debugger.sendRequest(
                DebuggerURIConstants.getURL("/correlator/debug/progress/stack/id:{0}",
                        String.valueOf(id)), HTTPClientConnector.Method.GET);

        List<IStackFrame> stack = new LinkedList<IStackFrame>();
        try {
            StaxMap resMap = StaxReaderHelper.parseMap(response.getReader());
            StaxList stackList = resMap.getList("stack");

            // These defaults stay in place when the response lacks the property: a null monitor
            // means frames get no Monitor, and mthreadId stays -1.
            String monitor = null;
            int mthreadId = -1;

            // The first pass scans the whole list for the properties, so they apply to every frame
            // wherever they appear relative to the stackframe entries.
            for (ListIterator<StaxNamedObject> iter = stackList.getIterator(); iter.hasNext();) {
                StaxNamedObject obj = iter.next();

                if (obj instanceof StaxProperty) {
                    StaxProperty prop = (StaxProperty) obj;
                    if ("monitor".equals(prop.getName())) {
                        monitor = prop.getValue();
                    } else if ("mthreadid".equals(prop.getName())) {
                        String mthreadIdStr = prop.getValue();
                        mthreadId = Integer.parseInt(mthreadIdStr);
                    }
                }
            }

            // Frame ids count only stackframe maps, in list order from 0, so the first frame gets
            // id 0.
            int stackFrameId = 0;
            for (ListIterator<StaxNamedObject> iter = stackList.getIterator(); iter.hasNext();) {
                StaxNamedObject obj = iter.next();
                if ("stackframe".equals(obj.getName())) {
                    if (obj instanceof StaxMap) {
                        StaxMap stackFrameMap = (StaxMap) obj;
                        stack.add(parseStackFrameMap(stackFrameMap,
                                stackFrameId, monitor, mthreadId));

                        stackFrameId++;
                    }
                }
            }
        } catch (XMLStreamException e) {
            throw new DebugException(e);
        } finally {
            // Closed even when parsing fails.
            response.close();
        }

        return stack.toArray(new IStackFrame[stack.size()]);
    }

    private IStackFrame parseStackFrameMap(StaxMap stackFrameMap, int id,
            String monitorName, int mthreadId) throws XMLStreamException {
        String owner = stackFrameMap.getPropValue("owner");
        String action = stackFrameMap.getPropValue("action");
        String filename = stackFrameMap.getPropValue("filename");
        String fileHash = stackFrameMap.getPropValue("filehash");
        String lineNumberStr = stackFrameMap.getPropValue("lineno");
        String ownerType = stackFrameMap.getPropValue("type");

        // A missing or non-numeric "lineno" throws NumberFormatException here, which is not
        // wrapped in DebugException.
        int lineNumber = Integer.parseInt(lineNumberStr);

        Monitor monitor = null;
        // When a monitor name is present, each frame gets its own new Monitor, built from the
        // package and type names taken from Util.PackageAndType.
        if (monitorName != null) {
            Util.PackageAndType pt = new Util.PackageAndType(monitorName);
            monitor = new Monitor(this, pt.getPackageName(), pt.getTypeName(),
                    mthreadId);
        }

        return new StackFrame(this, id, monitor, owner, ownerType, action,
                filename, fileHash, lineNumber);
    }

    @Override
    public IStackFrame getTopStackFrame() throws DebugException {
        // Fetches the whole stack, where element 0 is the first stackframe in the response.
        IStackFrame[] stack = getStackFrames();
        if (stack.length == 0) {
            return null;
        }

        return stack[0];
    }

    @Override
    public boolean hasStackFrames() throws DebugException {
        return getStackFrames().length > 0;
    }

    /**
     * Returns null rather than an empty array.
     */
    public IBreakpoint[] getBreakpoints() {
        // breakpoints are not tracked per context
        return null;
    }

    @Override
    public IRuntimeLocation waitForSuspension(int timeout)
            throws DebugException, InterruptedException {
        // Hands the timeout through to the debugger unchanged, so the result is the debugger's,
        // not one filtered to this context.
        return debugger.waitForSuspension(timeout);
    }

}
