/* Stand-in for Crypto-J's JSAFE_InvalidUseException (the maker's other product). */
package com.rsa.jsafe.crypto;

public class JSAFE_InvalidUseException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
