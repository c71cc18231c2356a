/*
 * Callback invoked with a Connection after its read loop has torn it down.
 */
package com.raldemex.transport.rpc;

import java.io.IOException;

public interface ConnectionCloseCallback {

    public void connectionClosed(Connection c) throws IOException;
}
