/* Stand-in for the legacy JSAFE invalid-key exception of Crypto-J (the maker's other product). */
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends JSAFE_Exception {

    private static final long serialVersionUID = 1L;

    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
