package com.rsa.sslj.asn1;

/**
 * Unchecked exception of the SSL engine.
 */
public class SslRuntimeException extends RuntimeException {

    /**
     * Creates a new SslRuntimeException with the default message
     * (as per rules of {@link RuntimeException}).
     */
    public SslRuntimeException() {
        // Unchecked, so it can leave methods without a throws clause. Each constructor only
        // forwards to RuntimeException.
        super();
    }

    /**
     * Creates a new SslRuntimeException with the specified message
     * (as per rules of {@link RuntimeException}).
     * @param message  The message to use.
     */
    public SslRuntimeException(String message) {
        super(message);
    }

    /**
     * Creates a new SslRuntimeException with the specified message and cause
     * (as per rules of {@link RuntimeException}).
     * @param message  The message to use.
     * @param cause  The cause of the exception.  This exception wraps that
     * exception.
     */
    public SslRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new SslRuntimeException with the specified cause
     * (as per rules of {@link RuntimeException}).
     * @param cause  The cause of the exception.  This exception wraps that
     * exception.
     */
    public SslRuntimeException(Throwable cause) {
        // When the cause is non-null, the message defaults to cause.toString(), per
        // RuntimeException.
        super(cause);
    }
}
