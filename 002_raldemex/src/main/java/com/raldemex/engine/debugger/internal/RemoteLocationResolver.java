/*
 * Resolves a qualified name to a file path by querying the runtime's code map over HTTP and
 * reading the "filename" property from the XML reply. getFilePath drives the steps:
 * getRemoteFileName sends the request, the parse helpers read the reply, and the response is
 * closed afterwards.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.ILocationResolver;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Implementation of {@link ILocationResolver}.
 * 
 */
public class RemoteLocationResolver implements ILocationResolver
{
    protected Debugger debugger;

    public RemoteLocationResolver(IDebugger debugger)
    {
        // The cast throws ClassCastException for any IDebugger that is not the internal Debugger,
        // which is where sendRequest lives.
        this.debugger = (Debugger) debugger;
    }

    public String getFilePath(String qualifiedName) throws DebugException
    {
        // This call sits outside the try, so a DebugException from sending propagates directly and
        // there is no response to close.
        RaldemexResponse response = getRemoteFileName(qualifiedName);
        try
        {
            String filePath = parseRemoteBreakpointFileNameFullResponse(response);
            return filePath;
        }
        catch (XMLStreamException e)
        {
            throw new DebugException(e);
        }
        finally
        {
            // Errors while closing are swallowed so they cannot replace the path already returned
            // or the exception already being thrown.
            try
            {
                if (response != null)
                {
                    response.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    private RaldemexResponse getRemoteFileName(String qualifiedName) throws DebugException
    {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("name", qualifiedName);
        // The qualified name is appended as is, so "a.b.Mon" yields
        // "/correlator/code/map/a.b.Mon".
        String uri = "/correlator/code/map/" + qualifiedName;

        return debugger.sendRequest(uri, HTTPClientConnector.Method.GET);
    }

    private String parseRemoteBreakpointFileNameFullResponse(RaldemexResponse response) throws XMLStreamException,
            DebugException
    {
        StaxMap responseMap = StaxReaderHelper.parseMap(response.getReader());

        return parseRemoteBreakpointFileName(responseMap);
    }

    private String parseRemoteBreakpointFileName(StaxMap map) throws XMLStreamException
    {
        String filename = map.getPropValue("filename");
        map.getPropValue("filehash");

        return filename;
    }

}
