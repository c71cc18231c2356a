/*
 * Extends the same interfaces as EngineClientInterface but with RouterOperationsInterface in place
 * of InjectOperationsInterface, and adds no members of its own.
 */
package com.raldemex.engine.beans.interfaces;

import com.raldemex.net.beans.interfaces.PingClientInterface;

public interface RouterClientInterface	extends	PingClientInterface,
											DeleteOperationsInterface,
											RouterOperationsInterface,
											InspectOperationsInterface,
											SendOperationsInterface,
											WatchOperationsInterface,
											ReceiveConsumerOperationsInterface,
                                            ConnectOperationsInterface
{

}
