/*
 * A MessagingException subtype whose constructors hand their message and cause straight to the
 * parent, with a fixed message when none is given.
 */
package com.raldemex.message;

public class InterruptedMessagingException extends MessagingException {

    public InterruptedMessagingException() {
        super("InterruptedMessagingException");
    }

    public InterruptedMessagingException(String arg0) {
        super(arg0);
    }

    public InterruptedMessagingException(Throwable arg0) {
        super(arg0);
    }

    public InterruptedMessagingException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

}
