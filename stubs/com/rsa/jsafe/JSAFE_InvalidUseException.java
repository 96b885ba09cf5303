/*
 * Stand-in for the legacy JSAFE exception of Crypto-J (the maker's other product) thrown on a bad
 * FIPS 140 mode or role.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception {

    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
