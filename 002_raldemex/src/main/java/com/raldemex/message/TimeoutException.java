package com.raldemex.message;

/**
 * MessagingException subtype for a remote call that got no response within its timeout.
 */
public class TimeoutException extends MessagingException {

    /**
     * This constructor takes only a message, which is passed to MessagingException.
     */
    public TimeoutException(String arg0) {
        super(arg0);
    }

}
