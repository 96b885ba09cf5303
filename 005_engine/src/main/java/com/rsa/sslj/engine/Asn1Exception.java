package com.rsa.sslj.engine;

/**
 * Indicates an issue was encountered while reading or writing ASN.1 encoded
 * data.
 * 
 */
public class Asn1Exception extends RuntimeException {

    public Asn1Exception() {
        super();
    }

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }

    public Asn1Exception(Throwable cause) {
        super(cause);
    }
}
