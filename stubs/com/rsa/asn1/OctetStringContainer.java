/* Stand-in for com.rsa.asn1.OctetStringContainer (maker's library, not available here): an OCTET STRING. */
package com.rsa.asn1;

public class OctetStringContainer extends ASN1Container {

    public OctetStringContainer(int special) {
    }

    int expectedTag() {
        return 0x04;
    }
}
