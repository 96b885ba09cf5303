/*
 * Exception for a codec failure that also carries an integer alert code. Every constructor stores
 * the code, and getAlert returns it.
 */
package com.rsa.sslj.asn1;

public class AlertException extends CodecException {

    private int code;

    public AlertException(int code) {
        // With only a code given, the message comes from AlertText.textFor for that code.
        this(AlertText.textFor(code), code);
    }

    public AlertException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public AlertException(Throwable e, int code) {
        super(e);
        this.code = code;
    }

    public AlertException(String msg, Throwable t, int code) {
        super(msg, t);
        this.code = code;
    }

    public int getAlert() {
        return code;
    }
}
