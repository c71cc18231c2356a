/*
 * Manages correlator breakpoints through the owning Debugger's HTTP connection. Adding a
 * breakpoint writes a "raldemex-request" map document with StaxWriterHelper, PUTs it, reads the
 * returned ids, then fetches each new breakpoint with its own GET. Listing and lookup parse the
 * XML response maps into LineBreakpoint objects, while removal and the break-on-errors switch are
 * sent as commands. XML parse failures are wrapped in DebugException or RequestFailedException.
 * Every response that is read is closed in a finally block.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.engine.debugger.RequestFailedException;
import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class BreakpointManager implements IBreakpointManager {

    protected static final String USER_AGENT_STRING = "Raldemex/4.3.3.1 (releases/4.3.3_HF@169323; Java/"
            + System.getProperty("java.version") + ")";

    /**
     * Every request and command made by this manager goes through this debugger and its connector.
     */
    private Debugger debugger;

    public BreakpointManager(final Debugger debugger) {
        this.debugger = debugger;
    }

    @Override
    public void setBreakOnError(final boolean breakOnError)
            throws DebugException {
        // One URL acts as a switch: true sends PUT, false sends DELETE, and neither sends a body.
        debugger.sendCommand("/correlator/debug/breakpoint/errors", breakOnError ? HTTPClientConnector.Method.PUT
                : HTTPClientConnector.Method.DELETE);
    }

    @Override
    public boolean isBreakOnErrorEnabled() throws DebugException {
        String breakOnErrorStr = debugger.getDebuggerProperty(
                "/correlator/debug/breakpoint/errors", HTTPClientConnector.Method.GET,
                "breakonerrors");
        // A missing "breakonerrors" property gives null, which parseBoolean turns into false, so
        // it reads as disabled.
        return Boolean.parseBoolean(breakOnErrorStr);
    }

    @Override
    public IBreakpoint[] addBreakpoint(String filename, int lineNumber,
            boolean breakOnce) throws DebugException {

        // With set true this always returns the PUT response. One request can yield several ids,
        // and each id costs one more GET, so a reply listing ids 3 and 7 leads to three requests
        // in all and a two-element result.
        RaldemexResponse response = setBreakpoint(filename, lineNumber, breakOnce,
                true);
        try {
            int[] ids = parseBreakpointResponse(response);
            IBreakpoint[] breakpoints = new IBreakpoint[ids.length];
            for (int i = 0; i < ids.length; i++) {
                breakpoints[i] = getBreakpoint(ids[i]);
            }
            return breakpoints;
        } catch (XMLStreamException e) {
            throw new DebugException(e);
        } finally {
            // The PUT response stays open until every follow-up GET has finished, and it is closed
            // even when parsing throws.
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void removeBreakpoint(IBreakpoint breakpoint) throws DebugException {
        // Resolves by id alone, so breakpoint must be non-null.
        removeBreakpoint(breakpoint.getId());
    }

    /**
     * Same request, parse and fetch sequence as the file-based overload, but the location is given
     * by owner name, action name and line.
     */
    public IBreakpoint[] addBreakpoint(String monitorName, String actionName,
            int lineNumber, boolean breakOnce) throws DebugException {

        RaldemexResponse response = setBreakpoint(monitorName, actionName,
                lineNumber, breakOnce, true);
        try {
            int[] ids = parseBreakpointResponse(response);
            IBreakpoint[] breakpoints = new IBreakpoint[ids.length];
            for (int i = 0; i < ids.length; i++) {
                breakpoints[i] = getBreakpoint(ids[i]);
            }
            return breakpoints;
        } catch (XMLStreamException e) {
            throw new DebugException(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void removeBreakpoint(int id) throws DebugException {
        try {
            HTTPClientConnector connector = debugger.getConnector();
            String urlString = MessageFormat.format(
                    "/correlator/debug/breakpoint/location/{0}", String.valueOf(id));
            // A one-way DELETE with the default timeout; no response body is read, so success is
            // judged only by the absence of a transport exception.
            connector.sendOnewayRequest(urlString, HTTPClientConnector.Method.DELETE, null,
                    HTTPClientConnector.TIMEOUT_DEFAULT);
        } catch (RemoteTransportException e) {
            // Both transport exception kinds are wrapped into DebugException.
            throw new DebugException(e);
        } catch (TransportException e) {
            throw new DebugException(e);
        }
    }

    /**
     * Package-private lookup of one breakpoint by id. Parse failures surface as
     * RequestFailedException, whereas addBreakpoint wraps them in plain DebugException.
     */
    IBreakpoint getBreakpoint(int id) throws DebugException {
        try {
            String urlString = MessageFormat.format(
                    "/correlator/debug/breakpoint/location/{0}", String.valueOf(id));
            RaldemexResponse response = debugger.sendRequest(urlString, HTTPClientConnector.Method.GET);
            try {
                IBreakpoint breakpoint = parseBreakpointFullResponse(response);
                return breakpoint;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (XMLStreamException e) {
            throw new RequestFailedException(e);
        }
    }

    @Override
    public IBreakpoint[] getBreakpoints() throws DebugException {
        try {
            RaldemexResponse response = debugger.sendRequest(
                    "/correlator/debug/breakpoint", HTTPClientConnector.Method.GET);
            try {
                // An empty array comes back when the list holds no file breakpoints.
                return parseBreakpointsResponse(response);
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } catch (XMLStreamException e) {
            throw new RequestFailedException(e);
        }
    }

    @Override
    public boolean hasBreakpoints() throws DebugException {
        // Fetches and parses the full breakpoint list only to test whether it is empty.
        return getBreakpoints().length > 0;
    }


    /**
     * Sends the filename, line and breakonce properties. With set true it uses PUT and with false
     * it uses DELETE, and both return the response, which the caller must close.
     */
    private RaldemexResponse setBreakpoint(String filename, int lineNumber,
            boolean breakOnce, boolean set) throws DebugException {

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("filename", filename);
        properties.put("line", Integer.toString(lineNumber));
        properties.put("breakonce", Boolean.toString(breakOnce));

        try {
            byte[] doc = StaxWriterHelper.writeMapDocument("raldemex-request",
                    properties);
            return debugger.sendRequest("/correlator/debug/breakpoint/location",
                    set ? 
                            HTTPClientConnector.Method.PUT
                            : HTTPClientConnector.Method.DELETE, doc);
        } catch (XMLStreamException e) {
            throw new RequestFailedException(e);
        }
    }

    /**
     * Unlike the file-based overload, set false sends DELETE as a command and returns null.
     * addBreakpoint only calls this with true, so it always gets a response.
     */
    private RaldemexResponse setBreakpoint(String monitorName, String actionName,
            int lineNumber, boolean breakOnce, boolean set)
            throws DebugException {

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("owner", monitorName);
        properties.put("action", actionName);
        properties.put("line", Integer.toString(lineNumber));
        properties.put("breakonce", Boolean.toString(breakOnce));

        try {
            byte[] doc = StaxWriterHelper.writeMapDocument("raldemex-request",
                    properties);
            if (set) {
                return debugger.sendRequest(
                        "/correlator/debug/breakpoint/location",
                        HTTPClientConnector.Method.PUT, doc);
            } else {
                debugger.sendCommand("/correlator/debug/breakpoint/location",
                        HTTPClientConnector.Method.DELETE, doc);
                return null;
            }
        } catch (XMLStreamException e) {
            throw new RequestFailedException(e);
        }
    }

    /**
     * Only "id" properties in the "ids" list are kept, and other entries are skipped; for example
     * ids [id=3, id=7] become {3, 7}. A non-numeric id throws NumberFormatException from the
     * Integer constructor.
     */
    private int[] parseBreakpointResponse(RaldemexResponse response)
            throws XMLStreamException {
        StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
        StaxList breakpointIdList = responseMap.getList("ids");

        List<Integer> ids = new LinkedList<Integer>();
        for (ListIterator<StaxNamedObject> iter = breakpointIdList.getIterator(); iter.hasNext();) {
            StaxNamedObject obj = iter.next();
            if (obj != null && obj instanceof StaxProperty) {
                StaxProperty prop = (StaxProperty) obj;
                if ("id".equals(prop.getName())) {
                    ids.add(new Integer(prop.getValue()));
                }
            }
        }
        // Copies into a primitive array in the list's order, so the breakpoints returned follow
        // the server's id order.
        int[] idArray = new int[ids.size()];
        int i = 0;
        for (Integer integer : ids) {
            idArray[i] = integer;
            ++i;
        }
        return idArray;
    }

    private IBreakpoint[] parseBreakpointsResponse(RaldemexResponse response)
            throws XMLStreamException, DebugException {

        StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
        StaxList list = responseMap.getList("breakpoints");

        List<IBreakpoint> breakpoints = new LinkedList<IBreakpoint>();
        for (ListIterator<StaxNamedObject> iterator = list.getIterator(); iterator.hasNext();) {
            StaxNamedObject obj = iterator.next();

            // "filebreakpoint" maps become LineBreakpoints and entries that are not maps are
            // skipped. A single "eventbreakpoint" aborts the whole listing with DebugException,
            // discarding any file breakpoints already parsed.
            if (obj instanceof StaxMap) {
                if ("filebreakpoint".equals(obj.getName())) {
                    breakpoints.add(parseFileBreakpoint((StaxMap) obj));
                } else if ("eventbreakpoint".equals(obj.getName())) {
                    throw new DebugException(
                            "Event breakpoints are not supported by this client");
                }
            }
        }

        return breakpoints.toArray(new IBreakpoint[breakpoints.size()]);
    }

    private IBreakpoint parseBreakpointFullResponse(RaldemexResponse response)
            throws XMLStreamException, DebugException {
        StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());
        // Expects the root map to hold one "filebreakpoint" map, which is parsed the same way as
        // entries of the full list.
        StaxMap fileBreakpointMap = responseMap.getMap("filebreakpoint");
        return parseFileBreakpoint(fileBreakpointMap);
    }

    private IBreakpoint parseFileBreakpoint(StaxMap map)
            throws XMLStreamException {

        String filename = null;
        String monitor = null;
        String action = null;

        // The filename, owner and action properties are passed on as read, even when absent.
        filename = map.getPropValue("filename");
        monitor = map.getPropValue("owner");
        action = map.getPropValue("action");

        String lineStr = map.getPropValue("line");
        // The line and id values must be integers, or parseInt throws NumberFormatException, which
        // is not wrapped in DebugException.
        int line = Integer.parseInt(lineStr);

        String idStr = map.getPropValue("id");
        int id = Integer.parseInt(idStr);

        return new LineBreakpoint(id, filename, monitor, action, line, false);
    }
}
