/* Stand-in for the legacy JSAFE exception base of Crypto-J (the maker's other product). */
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public JSAFE_Exception(String message) {
        super(message);
    }
}
