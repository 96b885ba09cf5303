package com.rsa.sslj.asn1;

/**
 * Callback interface: implementers receive Asn1Value objects through onValue.
 */
public interface ValueConsumer {
    
    void onValue(Asn1Value asn1Value);
    
}
