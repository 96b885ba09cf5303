/* Stand-in for the BER/DER decoding exception of the maker's com.rsa.asn1 library (not available here). */
package com.rsa.asn1;

public class ASN_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public ASN_Exception(String message) {
        super(message);
    }
}
