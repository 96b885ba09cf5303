/*
 * Unchecked exception with the four usual constructors, so methods can throw it without declaring
 * it; LineParseException builds on it.
 */
package com.rsa.sslj.asn1;

public class CodecException extends RuntimeException {

    public CodecException() {
        super();
    }

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodecException(Throwable cause) {
        super(cause);
    }

}
