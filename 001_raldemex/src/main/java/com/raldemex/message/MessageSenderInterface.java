package com.raldemex.message;

/**
 * The generic low-level message sending interface.
 */
public interface MessageSenderInterface
{
    /**
     * Levels are ordered from 0 for debug up to 4 for fatal.
     */
    int ERR_LEVEL_DEBUG = 0;
    int ERR_LEVEL_INFO = 1;
    int ERR_LEVEL_WARN = 2;
    int ERR_LEVEL_ERROR = 3;
    int ERR_LEVEL_FATAL = 4;

    /**
     * Send an acknowledge response for a request.
     */
    public void sendAck(long requestId, boolean more, long startSequence)
            throws MessagingException;

    /**
     * Sends an acknowledge response for a request.
     */
    public void sendAck(long requestId)
            throws MessagingException;

    /**
     * Send an error response for a request.
     */
    public void sendError(long requestId, int errorCode, String message)
            throws MessagingException;

    /**
     * Add a collection of channels to the receiver.
     */
    void addChannels(String[] channels) throws MessagingException;

    /**
     * Remove a collection of channels from the receiver.
     */
    void removeChannels(String[] channels) throws MessagingException;

    /**
     * Remove all channels from this receiver.
     */
    void removeAllChannels() throws MessagingException;

    /**
     * Return the physical and logical IDs.
     */
    ComponentIDTuple getComponentIDs();
}
