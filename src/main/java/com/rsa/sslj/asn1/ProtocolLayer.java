package com.rsa.sslj.asn1;

/**
 * Something that holds secret material and can wipe it.
 */
public interface ProtocolLayer {

    void zeroize();
}
