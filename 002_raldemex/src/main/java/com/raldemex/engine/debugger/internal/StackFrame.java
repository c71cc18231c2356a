/*
 * Represents one frame of a suspended call stack in a remote debugger. It keeps the owner, action,
 * file and line passed in at construction, and fetches local variables on demand through an HTTP
 * request made by the debugger. getMembers builds a fresh list on each call from an XML reply,
 * turning entries into members via MemberFactory. Stepping, resume and suspend calls reach the
 * debugger through the context; none of them passes this frame, so they act on the debugger as a
 * whole.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

public class StackFrame implements IStackFrame  {

	private Context context;
	private String owner;
	private String ownerType;
	private String action;
	private String filename;
	private String fileHash;
	private int lineNumber;
	private int id;
	/**
	 * Replaced by a new list on every getMembers call, so it only ever holds the result of the
	 * latest fetch.
	 */
	private List <IMember> members;
	private Monitor monitor;
	
	public StackFrame(Context context, int id, Monitor monitor, String owner, 
			String ownerType, String action, String filename, String fileHash, int lineNumber) {
		this.context = context;
		this.id = id;
		this.owner = owner;
		this.ownerType = ownerType;
		this.action = action;
		this.filename = filename;
		this.fileHash = fileHash;
		this.lineNumber = lineNumber;
		this.monitor = monitor;
	}
	
	public String toString() {
		String formatStr = "Context={0}: Owner={1}: Action={2}: Filename={3}: Line: {4}";
		return MessageFormat.format(formatStr, context.getName(), owner, action, filename,
				new Integer(lineNumber));
	}
	
	public IContext getContext() {
		return context;
	}
	
	public IMonitor getMonitor() {
		return monitor;
	}
	
	/**
	 * Obtain the local variables of this stack frame
	 * @return IMember[] The stack frame's local variables
	 */
	public IMember[] getMembers() throws DebugException {
		// sendRequest is called through the internal Debugger type, so this cast throws
		// ClassCastException if the context's debugger is some other IDebugger implementation.
		Debugger debugger = (Debugger) getDebugger();
		members = new LinkedList<IMember>();
		
		// The two placeholders take the context ID and this frame's id, which together name the
		// frame whose locals the server returns.
		String uri = DebuggerURIConstants.getURL("/correlator/debug/progress/locals/id:{0};{1}", String.valueOf(context.getID()), "" + id);
				
		RaldemexResponse response = debugger.sendRequest(uri, HTTPClientConnector.Method.GET);
	
		try {
			// The reply is read as a map, and its "locals" list holds the named entries to scan.
			StaxMap resMap = StaxReaderHelper.parseMap(response.getReader());
			StaxList variables = resMap.getList("locals");
			StaxNamedObject obj; 
			ListIterator <StaxNamedObject> iter = variables.getIterator();
			
			while (iter.hasNext()) {
				obj = iter.next();
				
				// Only entries named "variable" that are maps become members; any other entry is
				// skipped without error.
				if ("variable".equals(obj.getName()) && obj instanceof StaxMap) {
					members.add(MemberFactory.getLocalFromMap((StaxMap) obj, context, this));
				}
			}
		} catch (XMLStreamException e) {
			// XML parse failures are wrapped so callers only need to handle DebugException.
			throw new DebugException(e);
		} finally {
			// Closing in finally releases the response on both the success and the parse-failure
			// path.
			response.close();
		}
		
		// If the reply has no variable entries, the result is an empty array, not null.
		return members.toArray(new IMember[members.size()]);
	}
		
	public boolean hasMembers() throws DebugException {
		// Each call issues a full locals request and parses the reply, so it costs as much as
		// getMembers.
		return (getMembers().length > 0);
	}

	public IRuntimeLocation getLocation() throws DebugException {
		// The suspension cause is always reported as BREAKPOINT, and the package and type come
		// from the monitor rather than from fields of this frame.
		return new RuntimeLocation(getDebugger(), context, monitor, 
				monitor.getPackage(), monitor.getType(), action, filename, lineNumber, 
				IRuntimeLocation.SuspensionCause.BREAKPOINT);
	}

	public String getFileName() throws DebugException {
		return filename;
	}

	public int getLineNumber() throws DebugException {
		return lineNumber;
	}

	public String getActionName() throws DebugException {
		return action;
	}

	public String getOwnerName() throws DebugException {
		return owner;
	}

	public String getOwnerType() {
		return ownerType;
	}

	// -- Control methods delegated to the debugger --
	
	public IDebugger getDebugger() {
		// The debugger is looked up through the context on every call instead of being cached
		// here.
		return context.getDebugger();
	}

	public boolean canStepInto() throws DebugException {
		return getDebugger().canStepInto();
	}

	public boolean canStepOver() throws DebugException {
		return getDebugger().canStepOver();
	}

	public boolean canStepReturn() throws DebugException {
		return getDebugger().canStepReturn();
	}
	
	public void stepInto() throws DebugException {
		getDebugger().stepInto();
	}
	
	public void stepOver() throws DebugException {
		getDebugger().stepOver();
	}

	public void stepReturn() throws DebugException {
		getDebugger().stepReturn();
	}
	
	public boolean canResume() throws DebugException {
		return getDebugger().canResume();
	}
	
	public boolean canSuspend() throws DebugException {
		return getDebugger().canSuspend();
	}
	
	public boolean isSuspended() throws DebugException {
		return getDebugger().isSuspended();
	}
	
	public void resume() throws DebugException {
		getDebugger().resume();
	}
	
	public void suspend() throws DebugException {
		getDebugger().suspend();
	}
	
	public IRuntimeLocation waitForSuspension(int timeout) throws DebugException, InterruptedException  {
		return getDebugger().waitForSuspension(timeout);
	}
}
