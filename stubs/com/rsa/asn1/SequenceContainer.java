/* Stand-in for com.rsa.asn1.SequenceContainer (maker's library, not available here): a SEQUENCE, entered. */
package com.rsa.asn1;

public class SequenceContainer extends ASN1Container {

    public SequenceContainer(int special) {
    }

    int expectedTag() {
        return 0x30;
    }
}
