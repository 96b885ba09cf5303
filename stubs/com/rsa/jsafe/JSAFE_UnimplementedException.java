/* Stand-in for the legacy JSAFE unimplemented-feature exception of Crypto-J (the maker's other product). */
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends JSAFE_Exception {

    private static final long serialVersionUID = 1L;

    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
