package com.raldemex.message;

/**
 * Thrown when a messaging operation between components fails.
 */
public class MessagingException extends Exception {

    public MessagingException(String arg0) {
        super(arg0);
    }

    public MessagingException(Throwable arg0) {
        super(arg0);
    }

    public MessagingException(String arg0, Throwable arg1) {
        super(arg0, arg1);
    }

}
