package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;

/**
 * Entry point for low-level message transfer.
 */
public class Messaging
{
    static ComponentIDTuple ourID;

    static boolean messagingInitialised = false;

    static MessagingConnectionReaper reaper;

    static String processName = null;

    /**
     * Initialise message transfer.
     */
    public static void initMessageTransfer(long _physicalID, long _logicalID,
            ConnectionCallbackInterface callbacks, String processNameArg)
    {
        // Only the first call has any effect; later calls, even with different ids or callbacks,
        // return without change.
        synchronized (Messaging.class) {

            if (messagingInitialised)
                return;

            processName = processNameArg;
            ourID = new ComponentIDTuple(_physicalID, _logicalID);
            reaper = new MessagingConnectionReaper();
            Thread reaperThread = new Thread(reaper,
                    "Raldemex messaging library connection reaper thread");

            // Both implementations get their reaper before its thread starts, so the reaper never
            // runs before they are set up.
            MessageSenderImpl.init(callbacks, reaper);
            MessageReceiverImpl.init(callbacks, reaper);

            // As a daemon the reaper thread does not keep the JVM alive at exit.
            reaperThread.setDaemon(true);
            reaperThread.start();
            messagingInitialised = true;
        }
    }

    public static String getProcessName()
    {
        return processName;
    }

    /**
     * Shutdown the message transfer system.
     */
    public static void shutdownMessageTransfer()
    {
        // The reaper is null when initMessageTransfer was never called.
        if (reaper != null)
        {
            reaper.stop();
        }
        MessageSenderImpl.shutdown();
        MessageReceiverImpl.shutdown();
    }

    /**
     * Get the component IDs of this instance of the client.
     */
    public static ComponentIDTuple getComponentIDs()
    {
        // Null until initMessageTransfer has run.
        return ourID;
    }

    /**
     * Connect a sender to a receiver over a TCP connection.
     * 
     * @param con
     *            The control connection (and control protocol) to use.
     * @param callback
     *            The callback used for data from the receiver.
     * @param channels
     *            The list of channels to subscribe to on the receiver.
     * @param faultTolerantSender
     *            Whether the sender is fault tolerant.
     * @param status
     *            Filled out with the connection details
     **/
    public static MessageReceiverInterface connectSenderToReceiver_TCP(
            ControlConnection con, MessageSenderInterface callback,
            String[] channels, boolean faultTolerantSender,
            ConnectReceiverStatus status)
            throws MessagingException
    {
        return MessageReceiver_Proxy.connect(con, null, callback, channels,
                faultTolerantSender, status);
    }

    /**
     * Connect a receiver to a sender over a TCP connection.
     * 
     * @param status
     *            filled out with the connection details
     */
    public static MessageSenderInterface connectReceiverToSender_TCP(
            ControlConnection con, MessageReceiverInterface callback,
            String[] channels, boolean disconnectSlowReceiver,
            boolean faultTolerantReceiver, boolean needsReplay, long newerThan,
            ConnectSenderStatus status)
            throws MessagingException
    {
        return MessageSender_Proxy.connect(con, null, callback, channels,
                disconnectSlowReceiver, faultTolerantReceiver, needsReplay,
                newerThan, status);
    }

    /**
     * Instruct a receiver to connect to a sender on an already connected set of
     * connections.
     * 
     * @param receiver
     *            The receiver that will be connecting to the sender after this
     *            call completes.
     * @param sender
     *            The sender that the receiver will connect to after this call
     *            completes
     * @param channels
     *            A list of channels to subscribe to
     * @param disconnectSlowReceiver
     *            Whether to disconnect slow receivers
     * @param faultTolerantReceiver
     *            Whether the receiver is fault-tolerant
     * @param faultTolerantSender
     *            Whether the sender is fault-tolerant
     * @throws MessagingException
     *             Thrown if either argument is not a remote proxy.
     */
    public static void RemoteConnectReceiverToSender(
            MessageReceiverInterface receiver, MessageSenderInterface sender,
            String[] channels, boolean disconnectSlowReceiver,
            boolean faultTolerantReceiver, boolean faultTolerantSender)
            throws MessagingException
    {
        MessageReceiver_Proxy remoteReceiver;
        try
        {
            // A failed cast is reported as a MessagingException rather than a ClassCastException.
            remoteReceiver = (MessageReceiver_Proxy)receiver;
        }
        catch (ClassCastException e)
        {
            throw new MessagingException("Receiver is not a remote receiver");
        }
        MessageSender_Proxy remoteSender;
        try
        {
            remoteSender = (MessageSender_Proxy)sender;
        }
        catch (ClassCastException e)
        {
            throw new MessagingException("Sender is not a remote sender");
        }
        remoteReceiver.remoteConnect(remoteSender, channels,
                disconnectSlowReceiver, faultTolerantReceiver,
                faultTolerantSender);
    }

    /**
     * Instruct a sender to remove some channels from its existing connection to
     * a receiver.
     * 
     * @param receiver
     *            The receiver that will be disconnected from after this call
     *            completes.
     * @param sender
     *            The sender that data will no longer be sent from after this
     *            call completes.
     * @param channels
     *            A list of channels to unsubscribe from
     * @throws MessagingException
     *             Thrown if either argument is not a remote proxy.
     */
    public static void RemoteRemoveChannels(MessageReceiverInterface receiver,
            MessageSenderInterface sender, String[] channels)
            throws MessagingException
    {
        MessageReceiver_Proxy remoteReceiver;
        try
        {
            remoteReceiver = (MessageReceiver_Proxy)receiver;
        }
        catch (ClassCastException e)
        {
            throw new MessagingException("Receiver is not a remote receiver");
        }
        MessageSender_Proxy remoteSender;
        try
        {
            remoteSender = (MessageSender_Proxy)sender;
        }
        catch (ClassCastException e)
        {
            throw new MessagingException("Sender is not a remote sender");
        }
        remoteSender.remoteRemoveChannels(remoteReceiver, channels);
    }

    /**
     * Disconnects a sender from a receiver. Only remote receivers are
     * disconnected; other receivers are ignored.
     * 
     * @param sender
     *            This is the sender to disconnect.
     * @param receiver
     *            This is the receiver to disconnect from.
     */
    public static void disconnectSenderFromReceiver(
            MessageSenderInterface sender, MessageReceiverInterface receiver)
            throws MessagingException
    {
        // Receivers that are not remote proxies are left alone.
        if (receiver instanceof MessageReceiver_Proxy)
        {
            MessageReceiver_Proxy proxyReceiver = (MessageReceiver_Proxy)receiver;
            proxyReceiver.disconnect();
        }
    }

    /**
     * Disconnects a receiver from a sender. Only remote senders are
     * disconnected; other senders are ignored.
     * 
     * @param receiver
     *            This is the receiver to disconnect.
     * @param sender
     *            This is the sender to disconnect from.
     */
    public static void disconnectReceiverFromSender(
            MessageReceiverInterface receiver, MessageSenderInterface sender)
            throws MessagingException
    {
        // Senders that are not remote proxies are left alone.
        if (sender instanceof MessageSender_Proxy)
        {
            MessageSender_Proxy proxySender = (MessageSender_Proxy)sender;
            proxySender.disconnect();
        }
    }

    /**
     * Details filled out by a sender connection.
     **/
    public static class ConnectSenderStatus
    {
        public ComponentIDTuple senderIDs;

        public boolean faultTolerant;
    }

    /**
     * Details filled out by a receiver connection.
     **/
    public static class ConnectReceiverStatus
    {
        public ComponentIDTuple receiverIDs;

        public boolean disconnectIfSlow;

        public boolean faultTolerant;

        public boolean needsReplay;

        public long newerThan;
    }
}
